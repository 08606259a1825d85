/*
 * Body of getProblemsShortList; its key is medOrgId, not medorgId.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetProblemsListRequest(
    val medOrgId: Int,
    val barcode: String,
    val phone: String
)
