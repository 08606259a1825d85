package ru.jalnezo.simedpatientcommon.core.entities

/**
 * A document to show to the user; content is HTML.
 */
data class DocumentData(val content: String)
