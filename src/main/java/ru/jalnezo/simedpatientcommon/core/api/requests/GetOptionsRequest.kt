/*
 * Body of getOptions; only the clinic id is sent.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetOptionsRequest(
    val medorgId: Int
)
