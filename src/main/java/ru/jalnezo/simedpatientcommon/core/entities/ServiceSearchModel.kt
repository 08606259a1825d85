package ru.jalnezo.simedpatientcommon.core.entities

/**
 * A service found by name, with the doctor (speciality) it belongs to.
 */
data class ServiceSearchModel(
    val doctorId: Int,
    val doctorName: String,
    val serviceId: Int,
    val serviceName: String
)
