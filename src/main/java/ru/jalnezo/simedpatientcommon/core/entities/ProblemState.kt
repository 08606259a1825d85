package ru.jalnezo.simedpatientcommon.core.entities

/**
 * State of a feedback problem (ticket); stateName is the text shown to the user.
 */
enum class ProblemState(val stateName: String) {
    New("Новое"),
    InProgress("В работе"),
    Closed("Закрыто")
}
