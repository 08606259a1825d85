/*
 * Body of getMobileAppData; only the clinic id is sent.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetMobileAppDataRequest(
    val medorgId: Int
)
