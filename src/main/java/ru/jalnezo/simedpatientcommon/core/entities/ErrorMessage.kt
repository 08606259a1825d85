package ru.jalnezo.simedpatientcommon.core.entities

/**
 * message has no default and must always be passed in.
 */
data class ErrorMessage (val message: String)
