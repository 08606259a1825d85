/*
 * Ties a record's GUID string to the list of CompletedFormInfo entries for that record.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo

data class CompletedFormsForReceptionResponse(
    val recordGUID: String,
    val completedForms: List<CompletedFormInfo>
)
