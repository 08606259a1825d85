package ru.jalnezo.simedpatientcommon.core.api.responses

/**
 * Response carrying problemId as a Long, the same type as ShortProblemInfo.problemId.
 */
data class CreateProblemResponse(
    val problemId: Long
)
