/*
 * Draws a help icon button for one worker whose click handler is a ShowWorkerInfoAction built from
 * that worker and the shared showWorkerInfoFor state.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Help
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

@Composable
internal fun WorkerInfoIconContent(
    worker: WorkerDataModel,
    showWorkerInfoFor: MutableState<WorkerDataModel?>,
) {
    IconButton(
        onClick = remember(worker) { ShowWorkerInfoAction(worker = worker, showWorkerInfoFor = showWorkerInfoFor) },
    ) {
        Icon(
            imageVector = Icons.Outlined.Help,
            contentDescription = null,
        )
    }
}
