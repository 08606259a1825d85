/*
 * Holds reception records, an optional error message and a loading flag that starts true.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord

internal data class UserState(
    val records: List<ReceptionRecord> = listOf(),
    val error: String? = null,
    val isLoading: Boolean = true
)
