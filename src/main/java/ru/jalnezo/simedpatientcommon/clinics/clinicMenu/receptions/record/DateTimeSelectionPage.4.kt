package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.entities.ReceptionRecordSteps
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.DateTimeReceptionRecordCell
import ru.jalnezo.simedpatientcommon.utils.DateUtils

private fun readSelectedDate(state: State<Date?>): Date? {
    return state.value
}

private fun writeSelectedDate(state: MutableState<Date?>, date: Date) {
    state.value = date
}

private fun readSelectedTime(state: State<DateTimeReceptionRecordCell?>): DateTimeReceptionRecordCell? {
    return state.value
}

fun writeSelectedTime(state: MutableState<DateTimeReceptionRecordCell?>, cell: DateTimeReceptionRecordCell?) {
    state.value = cell
}

fun readIsReady(state: State<Boolean>): Boolean {
    return state.value
}

fun writeIsReady(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readNoFreeDates(state: State<Boolean>): Boolean {
    return state.value
}

private fun writeNoFreeDates(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readError(state: State<String>): String {
    return state.value
}

private fun writeError(state: MutableState<String>, s: String) {
    state.value = s
}

private fun readPredefinedDate(state: State<String>): String {
    return state.value
}

private fun readPredefinedTimes(state: State<List<DateTimeReceptionRecordCell>>): List<DateTimeReceptionRecordCell> {
    return state.value
}

private fun readHasPredefinedTime(state: State<Boolean>): Boolean {
    return state.value
}

private fun writeHasPredefinedTime(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readSelectedServices(state: State<List<ServiceModel>>): List<ServiceModel> {
    return state.value
}

private fun readStepInfo(state: State<ReceptionRecordSteps>): ReceptionRecordSteps {
    return state.value
}

private fun scrollToPreviousWeek(scope: CoroutineScope, pagerState: PagerState) {
    scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
}

private fun scrollToNextWeek(scope: CoroutineScope, pagerState: PagerState) {
    scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
}

@Composable
private fun PagerScope.WeekPage(
    maxWeeks: Int,
    datePagerState: PagerState,
    service: ApiService,
    recordModel: ReceptionRecordViewModel,
    isReady: MutableState<Boolean>,
    selectedDate: MutableState<Date?>,
    freeTimes: SnapshotStateList<DateTimeReceptionRecordCell>,
    selectedTime: MutableState<DateTimeReceptionRecordCell?>,
    error: MutableState<String>,
    page: Int
) {
    // Pages are whole weeks, centred on the current one
    val timeOffset = (page - maxWeeks / 2) * 604800000L
    // 604800000 ms is seven days. With maxWeeks = 10, page 5 gives offset 0, the current week, and
    // page 3 gives two weeks back. The shifted instant is then snapped to its week's first day.
    val weekDate = DateUtils.getFirstDayOfWeek(Date(Date().time + timeOffset))
    val z = !readIsReady(isReady)
    val z1 = page == datePagerState.currentPage
    val date = readSelectedDate(selectedDate)
    // The lambda captures the state holders, not their values, so the remembered instance keeps
    // seeing current state across recompositions.
    val onTimesSelected = remember {
        { date: Date, times: List<DateTimeReceptionRecordCell> ->
            writeSelectedDate(selectedDate, date)
            // Once ready, picking another date drops the chosen time so it cannot refer to a
            // different day.
            if (readIsReady(isReady)) {
                writeSelectedTime(selectedTime, null)
            }
            // The list is cleared and refilled in place, so its observers keep the same instance.
            freeTimes.clear()
            freeTimes.addAll(times)
        }
    }
    val onError = remember {
        { msg: String ->
            writeError(error, msg)
        }
    }
    WeekView(weekDate, service, recordModel, z, z1, date, onTimesSelected, onError)
}

private fun selectTimeCell(cell: DateTimeReceptionRecordCell, selectedTime: MutableState<DateTimeReceptionRecordCell?>) {
    writeSelectedTime(selectedTime, cell)
}

private fun confirmReceptionDate(
    recordModel: ReceptionRecordViewModel,
    recordWithoutTime: Boolean,
    onNext: () -> Unit,
    selectedDate: MutableState<Date?>,
    selectedTime: MutableState<DateTimeReceptionRecordCell?>
) {
    // Precondition: a date must already be selected, or this throws.
    val date: Date = readSelectedDate(selectedDate)!!
    recordModel.setSelectedReceptionDate(DateUtils.toString(date))
    // Without a time, a single cell is built from the date string and the selected branch's id, so
    // selectedBranch must be non-null here.
    if (recordWithoutTime) {
        val date1: Date = readSelectedDate(selectedDate)!!
        val s = DateUtils.toString(date1)
        val branch = recordModel.selectedBranch.value
        val id = branch!!.id
        recordModel.setSelectedTimeList(listOf(DateTimeReceptionRecordCell(s, "", "", true, id)))
    } else {
        // Precondition: a time cell must be selected. Its branch id becomes the record's branch.
        val cell: DateTimeReceptionRecordCell = readSelectedTime(selectedTime)!!
        recordModel.setSelectedTimeList(listOf(cell))
        val cell1: DateTimeReceptionRecordCell = readSelectedTime(selectedTime)!!
        recordModel.setBranchId(cell1.branch_id)
    }
    // Called only after the date, time list and branch are stored on the model.
    onNext()
}
