package ru.jalnezo.simedpatientcommon.core.api.responses

/**
 * An empty list, or an empty workingDayList, means there is no free day.
 */
data class FreeDaysResponse(
    val workerWorkingDaysList: List<WorkerWorkingDays>
) {
    data class WorkerWorkingDays(
        val workingDayList: List<WorkingDay>
    )

    /**
     * freeDay is "yyyy-MM-dd".
     */
    data class WorkingDay(
        val freeDay: String
    )
}
