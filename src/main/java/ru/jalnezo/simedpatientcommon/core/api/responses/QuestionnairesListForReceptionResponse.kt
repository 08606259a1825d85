/*
 * Pairs a recordGUID string with a list of Questionary entries.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.Questionary

data class QuestionnairesListForReceptionResponse(
    val recordGUID: String,
    val questionnaires: List<Questionary>
)
