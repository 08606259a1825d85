/*
 * Response whose single Boolean, hazActiveDMSPolicy, carries the server's answer.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class HasActiveDMSPolicyResponse(
    val hazActiveDMSPolicy: Boolean
)
