package ru.jalnezo.simedpatientcommon.core.entities

/**
 * A file the server holds for the patient. hash identifies its content, so an unchanged file is
 * not downloaded again.
 */
data class EDocumentItem(
    val guid: String,
    val name: String,
    val fileName: String,
    val hash: String
)
