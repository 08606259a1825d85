package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.addProblem

/**
 * PartialSuccess: the problem was created but its first message was not sent.
 */
enum class AddProblemStatus {
    Idle,
    Loading,
    Success,
    Error,
    PartialSuccess
}
