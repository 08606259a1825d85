package ru.jalnezo.simedpatientcommon.core.entities.reception

/**
 * Download state of a document file; status is the code stored in document_status. Unknown (0)
 * is the column default and means "not loaded yet".
 */
enum class ReceptionDocumentStatus(val status: Int) {
    Unknown(0),
    Loading(1),
    Success(2),
    Error(3);

    companion object {
        /** Unknown codes give Unknown, so such a document is loaded again. */
        fun fromInt(status: Int): ReceptionDocumentStatus = entries.firstOrNull { it.status == status } ?: Unknown
    }
}
