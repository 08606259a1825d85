package ru.jalnezo.simedpatientcommon.core.entities.reception

/**
 * One schedule slot: date "yyyy-MM-dd", times "HH:mm", free when it can be booked, and the
 * branch it belongs to.
 */
data class DateTimeReceptionRecordCell(
    val date: String,
    val time_start: String,
    val time_end: String,
    val free: Boolean,
    val branch_id: Int
)
