/*
 * Wraps a read-only list of DoctorModel values as the single field of a data class.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel

data class GetSpecialitiesResponse(
    val doctors: List<DoctorModel>
)
