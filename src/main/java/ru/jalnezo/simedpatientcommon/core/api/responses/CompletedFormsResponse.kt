/*
 * Wraps a list of CompletedFormInfo entries with no record identifier attached.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo

data class CompletedFormsResponse(
    val completedForms: List<CompletedFormInfo>
)
