/*
 * Selection handler that writes the chosen worker's workerId into shared Compose int state, so any
 * composable reading that state recomposes with the new choice.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import androidx.compose.runtime.MutableIntState

import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

internal class SelectWorkerAction(
    private val selectedWorkerId: MutableIntState,
) : (WorkerDataModel) -> Unit {
    override fun invoke(worker: WorkerDataModel) {
        selectedWorkerId.intValue = worker.workerId
    }
}
