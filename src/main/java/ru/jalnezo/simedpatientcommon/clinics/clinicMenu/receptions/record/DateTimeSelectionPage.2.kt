package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.GetWorkerCellsForServicesRequest
import ru.jalnezo.simedpatientcommon.core.entities.reception.DateTimeReceptionRecordCell
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.utils.DateUtils

// Week view: loads the free reception cells for a week and shows one chip per day.
@Composable
private fun WeekView(
    startDate: Date, //Should be set to some day without hours
    service: ApiService,
    record: ReceptionRecordViewModel,
    isLoading: Boolean,
    isVisible: Boolean,
    selectedDate: Date?, //Should be set to some day without hours
    onDateSelect: (
        Date, List<DateTimeReceptionRecordCell>
    ) -> Unit, //Date should be set to some day without hours
    onError: (String?) -> Unit,
) {
    val freeDates = remember { mutableStateListOf<Date>() }
    val freeCells = remember { mutableStateMapOf<Date, List<DateTimeReceptionRecordCell>>() }
    var isDatesLoading by remember { mutableStateOf(true) }
    // Runs when the week's cells finish loading or the week becomes visible, so an already
    // selected date is passed again to onDateSelect with its freshly loaded cells.
    LaunchedEffect(key1 = isDatesLoading, key2 = isVisible) {
        if (isVisible && !isDatesLoading && selectedDate != null) {
            val diff = selectedDate.time - startDate.time
            // Only a date within this week counts: with startDate Monday 00:00 and selectedDate
            // Wednesday 00:00, diff is 172800000 ms, inside 0 until 604800000.
            if (diff in 0 until 7 * 24 * 60 * 60 * 1000L) {
                freeCells[selectedDate]?.let { cells ->
                    onDateSelect(selectedDate, cells)
                }
            }
        }
    }
    // Keyed on isLoading: nothing is requested while the parent is loading, and the request runs
    // once that flag turns false.
    LaunchedEffect(isLoading) {
        if (isLoading)
            return@LaunchedEffect
        try {
            // Weeks starting more than seven days before now are not requested; the finally block
            // still clears isDatesLoading.
            if (startDate.time < Date().time - 7 * 24 * 60 * 60 * 1000L)
                return@LaunchedEffect
            val response = service.getWorkerCellsForServices(
                GetWorkerCellsForServicesRequest(
                    clinicId = record.clinicId.value.toInt(),
                    branchId = record.selectedBranch.value?.id ?: 0,
                    workerId = record.workerId.value.toInt(),
                    doctorId = record.doctorId.value.toInt(),
                    kind = record.receptionKind,
                    servIds = record.allReceptionServices.map { it.servId },
                    startDate = DateUtils.toString(startDate),
                    endDate = DateUtils.toString(startDate.getFutureDate(7 * 24 * 60 * 60 * 1000L))
                )
            )
            if (response.success) {
                onError(null)
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                freeCells.clear()
                // Only the first worker's schedule is read, and days without free cells get no
                // key, so their chips stay disabled.
                response.workers[0].schedule.forEach { day ->
                    val cells = day.cells.filter { it.free }
                    if (cells.isNotEmpty()) {
                        // Parsed with no time part, so keys match only dates without hours, as the
                        // parameters require.
                        val date = dateFormat.parse(day.date)!!
                        dateFormat.parse(day.date)!!.let { key ->
                            freeCells[date] = (freeCells[key] ?: listOf()) + cells
                        }
                    }
                }
                // Rebuilt from freeCells, so an enabled chip always has cells to pass on click.
                freeDates.clear()
                freeDates.addAll(elements = freeCells.keys)
            } else {
                onError(response.message)
            }
        } catch (e: IndexOutOfBoundsException) {
            // Ignored
        } catch (e: CancellationException) {
            //Its ok
        } catch (e: Exception) {
            // Any other failure is reported to the user
            onError("Не удалось загрузить расписание. Пожалуйста, повторите попытку позднее")
        } finally {
            // Cleared on every exit path, including early return and cancellation, which hides the
            // indicator and triggers reselection.
            isDatesLoading = false
        }
    }
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            repeat(times = 7) {
                val date = startDate.getFutureDay(it)
                DateTimeChip(
                    enabled = freeDates.contains(date),
                    selected = selectedDate == date,
                    label = getWeeklyDateString(
                        date
                    ),
                    onClick = {
                        onDateSelect(date, freeCells[date]!!)
                    }
                )
            }
        }
        // The indicator overlays the chips while either the parent or this week is loading.
        if (isLoading || isDatesLoading) {
            LoadingIndicator(
                modifier = Modifier
                    .size(40.dp)
            )
        }

    }
}
