package ru.jalnezo.simedpatientcommon.core.api.responses

/**
 * A request body, kept in the responses package where its caller imports it.
 */
data class GetAllMedicForServiceRequest(
    val medorgId: Int,
    val branchId: Int,
    val doctorId: Int,
    val receptionKind: Int,
    val services: List<Int>
)
