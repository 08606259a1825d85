/*
 * Body of addToAppData: stores content, possibly null, under objectId for applicationId.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class AddToAppDataRequest(
    val clinicId: Int,
    val platformUserIdentify: String,
    val userPhone: String,
    val objectId: String,
    val applicationId: Int,
    val content: String?
)
