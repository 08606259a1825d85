package ru.jalnezo.simedpatientcommon.core.actions.models

import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem

/**
 * guid is the reception record the documents in items belong to.
 */
data class MedicalDataResponseData(
    val success: Boolean,
    val error: String?,
    val guid: String,
    val items: List<EDocumentItem>
)
