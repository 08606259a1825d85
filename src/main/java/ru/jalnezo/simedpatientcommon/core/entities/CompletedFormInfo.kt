package ru.jalnezo.simedpatientcommon.core.entities

/**
 * A filled-in questionnaire; questionaryId is the Questionary.id it answers.
 */
data class CompletedFormInfo(
    val guid: String,
    val questionaryId: Int,
    val inputDate: String,
    val name: String
)
