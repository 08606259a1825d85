package ru.jalnezo.simedpatientcommon.questionnaires

import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo
import ru.jalnezo.simedpatientcommon.core.entities.Questionary

/**
 * An item of the questionnaire list: a questionnaire to fill or a completed form.
 */
sealed class QuestionaryListItem {
    data class Available(val value: Questionary) : QuestionaryListItem()
    data class Completed(val value: CompletedFormInfo) : QuestionaryListItem()
}
