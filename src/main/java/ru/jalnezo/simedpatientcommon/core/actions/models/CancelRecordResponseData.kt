/*
 * Result of cancelling a record: a success flag and an error text that may be null.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models

data class CancelRecordResponseData(
    val success: Boolean,
    val error: String?
)
