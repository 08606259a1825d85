/*
 * Stores a date string into shared state after a half-second wait.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun delayThenSetConfirmedRecordDate(value: String, confirmedRecordDate: MutableState<String?>) {
    delay(500)
    confirmedRecordDate.value = value
}
