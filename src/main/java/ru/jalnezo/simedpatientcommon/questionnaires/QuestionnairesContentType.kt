package ru.jalnezo.simedpatientcommon.questionnaires

/**
 * Sections of the questionnaire list; id is the section key, text its header.
 */
enum class QuestionnairesContentType(val id: Int, val text: String) {
    Available(0, "Доступные анкеты"),
    Completed(1, "Пройденные анкеты")
}
