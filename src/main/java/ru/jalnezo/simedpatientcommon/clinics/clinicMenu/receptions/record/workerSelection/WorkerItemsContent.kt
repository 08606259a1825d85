/*
 * Renders one row of a lazy worker list: a divider, then a WorkerItem for the worker at index. The
 * row reads shared states (selected branch, doctor id, selected worker id), so it recomposes when
 * any of them changes. Selection is shared across rows: a click stores that row's workerId, and
 * each row whose workerId equals the stored value is drawn as selected.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkerItem
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.BranchReceptionRecordModel
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

@Composable
fun LazyItemScope.WorkerItemsContent(
    items: List<Any?>,
    index: Int,
    defaultBranchId: Int,
    api: ApiService,
    selectedServicesIds: List<Int>,
    selectedBranch: MutableState<BranchReceptionRecordModel?>,
    doctorId: State<Int>,
    selectedWorkerId: MutableIntState,
    showWorkerInfoFor: MutableState<WorkerDataModel?>,
) {
    // The cast throws ClassCastException for any other item type, so items must hold only
    // WorkerDataModel values at rendered indices.
    val worker = items[index] as WorkerDataModel
    HorizontalDivider(color = colorResource(R.color.colorDisabled), thickness = 1.dp)
    WorkerItem(
        worker = worker,
        branchId = selectedBranch.value?.id ?: defaultBranchId,
        doctorId = doctorId.value,
        api = api,
        services = selectedServicesIds,
        isSelected = selectedWorkerId.intValue == worker.workerId,
        contentPadding = PaddingValues(start = 15.dp, end = 8.dp, top = 10.dp, bottom = 12.dp),
        onClick = remember { SelectWorkerAction(selectedWorkerId) },
        detailsButton = { WorkerInfoIconContent(worker, showWorkerInfoFor) },
    )
}
