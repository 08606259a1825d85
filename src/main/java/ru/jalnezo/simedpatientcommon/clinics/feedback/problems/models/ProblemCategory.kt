package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models

/**
 * A category a problem is filed under.
 */
data class ProblemCategory(
    val id: Int,
    val name: String
)
