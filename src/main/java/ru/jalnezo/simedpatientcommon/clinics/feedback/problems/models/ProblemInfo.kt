package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models

import java.util.Calendar
import ru.jalnezo.simedpatientcommon.core.entities.ProblemState

/**
 * A problem with its chat; message is its topic. Image messages come without their content,
 * which is fetched one by one.
 */
data class ProblemInfo(
    val problemId: Long,
    val categoryId: Int,
    val message: String,
    val state: ProblemState,
    val date: Calendar,
    val messages: List<ChatMessage>
)
