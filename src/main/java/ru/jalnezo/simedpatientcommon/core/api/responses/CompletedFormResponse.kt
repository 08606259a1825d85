package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.DocumentData

/**
 * completedForm.content is HTML.
 */
data class CompletedFormResponse(
    val completedForm: DocumentData
)
