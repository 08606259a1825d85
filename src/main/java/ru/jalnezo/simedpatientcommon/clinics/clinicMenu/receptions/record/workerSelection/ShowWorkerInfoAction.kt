package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import androidx.compose.runtime.MutableState

import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

/**
 * Opens the info sheet of one worker by writing it to the state the page shows the sheet for.
 */
internal class ShowWorkerInfoAction(
    private val worker: WorkerDataModel,
    private val showWorkerInfoFor: MutableState<WorkerDataModel?>,
) : () -> Unit {
    override fun invoke() {
        showWorkerInfoFor.value = worker
    }
}
