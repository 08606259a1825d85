package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * sign signs the contract with a code; request asks the server to send the signed documents again.
 */
enum class SignPersonDogovorRequestType(val type: Int) {
    sign(1),
    request(2)
}
