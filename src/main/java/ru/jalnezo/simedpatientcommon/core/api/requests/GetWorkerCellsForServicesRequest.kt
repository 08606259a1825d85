package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Dates are "yyyy-MM-dd".
 */
data class GetWorkerCellsForServicesRequest(
    val clinicId: Int,
    val branchId: Int,
    val workerId: Int,
    val doctorId: Int,
    val kind: Int,
    val servIds: List<Int>,
    val startDate: String,
    val endDate: String
)
