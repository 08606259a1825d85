/*
 * Request body that sets the ConfirmationState of one record, chosen by GUID, with an optional
 * comment.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ConfirmRecordRequest(
        val medorgId: Int,
        val barcode: String,
        val phone: String,
        val recordGUID: String,
        val confirmationState: ConfirmationState,
        val comment: String?
)
