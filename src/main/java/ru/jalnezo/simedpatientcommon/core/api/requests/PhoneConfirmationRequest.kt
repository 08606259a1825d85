/*
 * Body of registerPhoneRequest: the phone to register, together with a guid.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class PhoneConfirmationRequest(
    val medorgId: Int,
    val phone: String,
    val guid: String
)
