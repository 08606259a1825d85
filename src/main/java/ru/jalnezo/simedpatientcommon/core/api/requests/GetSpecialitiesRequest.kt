/*
 * Body of getSpecialitiesInfo: the clinic and the doctorIds to look up.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetSpecialitiesRequest(
    val medorgId: Int,
    val doctorIds: List<Int>
)
