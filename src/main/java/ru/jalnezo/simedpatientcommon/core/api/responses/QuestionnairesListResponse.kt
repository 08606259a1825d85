/*
 * Wraps a list of Questionary entries and, unlike the reception variant, has no recordGUID.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.Questionary

data class QuestionnairesListResponse(
    val questionnaires: List<Questionary>
)
