package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * The services a patient ticked for a record (services = their ids), to learn which further
 * services they require.
 */
data class PrepareInternetEntryServicesRequest(
    val medorgId: Int,
    val branchId: Int,
    val workerId: Int,
    val doctorId: Int,
    val services: List<Int>
)
