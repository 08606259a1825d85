/*
 * Body of createFeedbackProblem: the category and topic of a new problem.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class CreateProblemRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val categoryId: Int,
    val topic: String
)
