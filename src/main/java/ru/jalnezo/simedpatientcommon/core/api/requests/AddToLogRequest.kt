/*
 * Body of addToLog: a log line with its type, module and an optional message.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class AddToLogRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val logType: String,
    val module: String,
    val message: String?
)
