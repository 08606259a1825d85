/*
 * Response listing ShortProblemInfo items, the same type that createFromProblemInfo builds
 * locally.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.ShortProblemInfo

data class GetProblemsListResponse(
    val problems: List<ShortProblemInfo>
)
