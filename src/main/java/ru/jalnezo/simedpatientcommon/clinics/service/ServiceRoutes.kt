package ru.jalnezo.simedpatientcommon.clinics.service

import kotlinx.serialization.Serializable

/**
 * The services of one speciality (doctor) in a branch; 0 is the whole clinic.
 */
@Serializable
data class DoctorServicesRoute(
    val clinicId: Int,
    val branchId: Int,
    val doctorId: Int,
)

/**
 * One service of a speciality.
 */
@Serializable
data class ServiceRoute(
    val clinicId: Int,
    val branchId: Int,
    val doctorId: Int,
    val serviceId: Int,
)
