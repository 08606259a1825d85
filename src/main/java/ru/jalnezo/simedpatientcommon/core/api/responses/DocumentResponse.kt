/*
 * Response wrapping one DocumentData; CompletedFormResponse wraps the same type under
 * completedForm.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.DocumentData

data class DocumentResponse(
    val document: DocumentData
)
