package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * branchId 0 means all branches.
 */
data class MedorgInfoRequest(
    val medorgId: Int,
    val branchId: Int
)
