package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Message has no default and must always be passed in.
 */
data class ErrorMessage (val Message: String)
