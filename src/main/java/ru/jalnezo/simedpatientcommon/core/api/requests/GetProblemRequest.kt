/*
 * Body of getProblemInfo; it selects one problem by its Long problemId.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetProblemRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val problemId: Long
)
