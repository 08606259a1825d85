/*
 * Sets the readiness flag to false, which makes selectInitialReceptionItem return early.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.MutableState

internal fun markNotReady(isReady: MutableState<Boolean>) {
    isReady.value = false
}
