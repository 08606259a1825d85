package ru.jalnezo.simedpatientcommon.core.entities

import java.util.Calendar
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageSource
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo

/**
 * A feedback problem as listed: message is its topic, date its creation time, hasUnread whether
 * the clinic wrote something the patient has not read.
 */
data class ShortProblemInfo(
    val problemId: Long,
    val categoryId: Int,
    val message: String,
    val state: ProblemState,
    val date: Calendar,
    val messagesCount: Int,
    val hasUnread: Boolean
) {
    companion object {
        fun createFromProblemInfo(problem: ProblemInfo) = ShortProblemInfo(
            problem.problemId,
            problem.categoryId,
            problem.message,
            problem.state,
            problem.date,
            problem.messages.size,
            problem.messages.any { !it.readed && it.source == MessageSource.Clinic }
        )
    }
}
