/*
 * Type-safe navigation route. Its defaults mean clinic 0, branch 0 and list mode.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import kotlinx.serialization.Serializable

@Serializable
data class ReceptionRecordsRoute(
    val clinicId: Int = 0,
    val branchId: Int = 0,
    val singleRecordMode: Boolean = false
)
