package ru.jalnezo.simedpatientcommon.core.entities

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord

/**
 * The patient's reception records, split into the three lists the records page shows.
 */
data class UserRecords(
    val waiting: List<ReceptionRecord>,
    val approved: List<ReceptionRecord>,
    val history: List<ReceptionRecord>
)
