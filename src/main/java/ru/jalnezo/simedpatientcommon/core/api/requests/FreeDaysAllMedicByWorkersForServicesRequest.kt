/*
 * Body of getFirstFreeDayForWorkerAndServices: branch, doctorId, worker, reception kind and
 * service ids.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class FreeDaysAllMedicByWorkersForServicesRequest(
    val medorgId: Int,
    val branchId: Int,
    val doctorId: Int,
    val workerId: Int,
    val receptionKind: Int,
    val services: List<Int>
)
