/*
 * Serializable pair of clinic id and branch id; the branch defaults to 0.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import kotlinx.serialization.Serializable

@Serializable
data class DoctorsRoute(
    val clinicId: Int,
    val branchId: Int = 0,
)
