/*
 * Result of sending identity data: a success flag and an error text that may be null.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models

data class SendIdentityDataResponseData(
    val success: Boolean,
    val error: String?
)
