package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.reception.DateTimeReceptionRecordCell

/**
 * One worker's schedule in GetWorkerCellsResponse, one entry per day ("yyyy-MM-dd").
 */
data class ResponseWorker(
    val schedule: List<ScheduleDay>
) {
    data class ScheduleDay(
        val date: String,
        val cells: List<DateTimeReceptionRecordCell>
    )
}
