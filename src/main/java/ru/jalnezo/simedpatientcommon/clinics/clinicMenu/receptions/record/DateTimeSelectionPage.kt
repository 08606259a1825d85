/*
 * A Compose screen picks the date and time of a reception in a multi-step record flow, keeping the
 * choice in an activity-scoped ReceptionRecordViewModel that it shares with the other steps.
 * DateTimeSelectionPage handles back navigation and the header, and DateTimeSelectionPageContent
 * holds a 100-page pager of weeks centred on the current one. On start the content finds a
 * predefined or first free date and scrolls there. Each WeekPage works out its week's start and
 * lets WeekView fetch that week's free cells. Picking a day fills a shared list of times, picking
 * a time chip sets the selection, and the "Далее" button writes both to the view model. A
 * readiness flag is lowered on every page change and raised once the pager settles, and it gates
 * every week fetch.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.FlowRow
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
import java.util.concurrent.CancellationException
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.GetWorkerCellsForServicesRequest
import ru.jalnezo.simedpatientcommon.core.entities.reception.DateTimeReceptionRecordCell
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.FreeDaysAllMedicByWorkersForServicesRequest
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.entities.ReceptionRecordSteps
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import androidx.activity.compose.BackHandler

/**
 * A fixed day of 86 400 000 ms. Every date shift below adds multiples of it to raw milliseconds
 * instead of stepping calendar days.
 */
internal const val MSECS_IN_DAY = 24 * 60 * 60 * 1000L
/**
 * 604 800 000 ms, the span of one pager page and of one schedule request.
 */
internal const val MSECS_IN_WEEK = 7 * MSECS_IN_DAY

private fun Date.getFutureDate(interval: Long) = Date(this.time + interval)
/**
 * The shifted date goes through DateUtils.getDateDay. WeekView then compares the result by Date
 * equality, which is exact milliseconds, with freeDates and the freeCells keys, so both sides must
 * land on the same instant.
 */
private fun Date.getFutureDay(days: Int) = DateUtils.getDateDay(Date(this.time + MSECS_IN_DAY * days))

// Formats as "EEE, dd-MMM" in Russian, capitalizing the month and cutting it to three letters.
private fun Date.getWeeklyDateString(): String {
  val russianLocale = Locale("ru", "RU")
  // Only a single trailing dot is removed, and only when the formatted text ends with one.
  return (SimpleDateFormat("EEE, dd-MMM", russianLocale).format(this)).removeSuffix(".")
    .run {
      val sb = StringBuilder(this)
      val indexOfDash = sb.indexOf('-')
      // The uppercase step runs only when a dash exists past the first character. The dash is
      // followed by at least one month letter, so indexOfDash + 1 is in range.
      if (indexOfDash > 0) {
        sb.setCharAt(indexOfDash + 1, sb[indexOfDash + 1].uppercaseChar())
        // The length from the dash to the end counts the dash itself. Four month letters give 5 >
        // 4, and deleting one character leaves three. Only one character is ever deleted, so a
        // longer month keeps more than three letters.
        if (sb.length - indexOfDash > 4)
          sb.deleteCharAt(sb.length - 1)
      }
      sb.toString()
    }
}

/**
 * A Material3 FilterChip with a primary-coloured border, showing a white label on a primary
 * background when selected. The enabled and selected flags are passed to the border as well.
 */
@Composable
private fun DateTimeChip(
    enabled: Boolean = true,
    selected: Boolean = false,
    label: String,
    onClick: () -> Unit
) {
  val chipBorder = FilterChipDefaults.filterChipBorder(
          enabled, selected, borderColor = colorResource(R.color.colorPrimary))
  val contentColor = FilterChipDefaults.filterChipColors(selectedLabelColor = colorResource(R.color.colorWhite),
          selectedContainerColor = colorResource(R.color.colorPrimary))
  FilterChip(
          selected = selected,
          onClick = onClick,
          label = { Text(label, fontSize = 14.sp, fontWeight = FontWeight.Normal) },
          shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),
          enabled = enabled,
          border = chipBorder,
          colors = contentColor,
  )
}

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
    // This state belongs to one week page. freeCells maps each day that has at least one free cell
    // to those cells, and freeDates mirrors its keys so the chips can test whether a day is
    // enabled.
    val freeDates = remember { mutableStateListOf<Date>() }
    val freeCells = remember { mutableStateMapOf<Date, List<DateTimeReceptionRecordCell>>() }
    // Starts true so the spinner shows until the first fetch attempt ends. The finally block
    // clears it on every outcome, including the early return for old weeks.
    var isDatesLoading by remember { mutableStateOf(true) }
    // This effect runs again when loading ends or when the page becomes visible. It hands the
    // selected day's cells back to the parent if that day falls inside this week. For example, a
    // selected date two days after startDate gives a diff of 172 800 000, which is within [0, 604
    // 800 000). This restores the time list after a page change clears it, and it fills the list
    // for a predefined date once the cells arrive.
    LaunchedEffect(key1 = isDatesLoading, key2 = isVisible) {
        if (isVisible && !isDatesLoading && selectedDate != null) {
            val diff = selectedDate.time - startDate.time
            if (diff in 0 until MSECS_IN_WEEK) {
                // Nothing is delivered when the selected day has no free cells in this week.
                freeCells[selectedDate]?.let { cells ->
                    onDateSelect(selectedDate, cells)
                }
            }
        }
    }
    // Keyed on the parent's loading flag. While the pager moves, the fetch is skipped, and it runs
    // again each time the parent becomes ready.
    LaunchedEffect(isLoading) {
        if (isLoading)
            return@LaunchedEffect
        try {
            // A week that starts more than seven days before now is not requested. The finally
            // block still runs, so the spinner clears and all chips stay disabled.
            if (startDate.time < Date().time - MSECS_IN_WEEK)
                return@LaunchedEffect
            // The request covers startDate up to exactly one week later. The branch id falls back
            // to 0 when no branch is selected.
            val response = service.getWorkerCellsForServices(
                GetWorkerCellsForServicesRequest(
                    clinicId = record.clinicId.value,
                    branchId = record.selectedBranch.value?.id ?: 0,
                    workerId = record.workerId.value,
                    doctorId = record.doctorId.value,
                    kind = record.getReceptionKind(),
                    servIds = record.getAllReceptionServices().map { it.servId },
                    startDate = DateUtils.toString(startDate),
                    endDate = DateUtils.toString(startDate.getFutureDate(MSECS_IN_WEEK))
                )
            )
            if (response.success) {
                // A successful response clears any error shown earlier.
                onError(null)
                // The pattern parses in the default time zone, so each key is local midnight of
                // the day. It must equal what getFutureDay yields for the chip to be enabled.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                // The old results are cleared before refilling, so a reload does not pile up
                // cells. On failure the previous results are left as they were.
                freeCells.clear()
                freeDates.clear()
                // Only the first worker's schedule is read. An empty workers list throws
                // IndexOutOfBoundsException, which is swallowed below and leaves the lists empty.
                response.workers[0].schedule.forEach { day ->
                    val cells = day.cells.filter { it.free }
                    if (cells.isNotEmpty()) {
                        // Both parses give the same key. Cells are appended to any list already
                        // stored for that day, so repeated entries for one date are merged.
                        val date = dateFormat.parse(day.date)!!
                        dateFormat.parse(day.date)!!.let { key ->
                            freeCells[date] = (freeCells[key] ?: listOf()) + cells
                        }
                    }
                }
                freeDates.clear()
                // freeDates is rebuilt from the map keys only after every day has been merged.
                freeDates.addAll(elements = freeCells.keys)
            } else {
                // The server's message, which may be null, goes up to the page's error text.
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
            // The spinner ends whether the fetch succeeded, failed, was cancelled or was skipped.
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
                // Chip i shows startDate plus i days, for i from 0 to 6.
                val date = startDate.getFutureDay(it)
                // The click handler can use freeCells[date]!! because a chip is enabled only when
                // its date is in freeDates, and freeDates is built from the freeCells keys.
                DateTimeChip(
                    enabled = freeDates.contains(date),
                    selected = selectedDate == date,
                    label = date.getWeeklyDateString(),
                    onClick = {
                        onDateSelect(date, freeCells[date]!!)
                    }
                )
            }
        }
        // The spinner overlays the chips while the parent is not ready or this week is still
        // loading.
        if (isLoading || isDatesLoading) {
            LoadingIndicator(
                modifier = Modifier
                    .size(40.dp)
            )
        }

    }
}

/**
 * Owns all selection state for the step and passes the same state holders into every week page.
 * The pager, the time chips and the confirm button therefore share one selected date, one list of
 * free times and one selected time.
 */
@Composable
private fun DateTimeSelectionPageContent(onNext: () -> Unit) {
    // Scoping the view model to the activity gives the same instance that DateTimeSelectionPage
    // and the other record steps use.
    val context = LocalActivity.current as ComponentActivity
    val scope = rememberCoroutineScope()
    val recordModel = viewModel<ReceptionRecordViewModel>(context)

    val service = remember { ApiClient.getService(context) }

    // Page 50 is the current week. Page p shows the week offset by p − 50, so the reachable weeks
    // run from 50 back to 49 ahead.
    val maxWeeks = 100
    val datePagerState = rememberPagerState(initialPage = maxWeeks / 2, pageCount = { maxWeeks })

    // Holds the free cells of the day last selected in any week page. The pager effect clears it
    // on each page change.
    val freeTimes = remember { mutableStateListOf<DateTimeReceptionRecordCell>() }

    val selectedDate = remember { mutableStateOf<Date?>(null) }
    val selectedTime = remember { mutableStateOf<DateTimeReceptionRecordCell?>(null) }
    val isReady = remember { mutableStateOf(false) }
    val noFreeDates = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Read once at first composition, so a later change in the selected doctor does not switch
    // modes on this page.
    val recordWithoutTime = remember { recordModel.selectedDoctor.value?.recordWithoutTime == true }
    val predefinedDate = recordModel.selectedReceptionRecordDate.collectAsState()
    val predefinedTime = recordModel.selectedReceptionRecordTime.collectAsState()
    // True while a time stored earlier in the view model still has to be matched against freshly
    // fetched cells.
    val hasPredefinedTime = remember { mutableStateOf(!recordModel.selectedReceptionRecordTime.value.isNullOrEmpty()) }

    val selectedServices = recordModel.selectedServices.collectAsState()
    val stepInfo = recordModel.serviceKindStepsInfo.collectAsState()

    // This effect runs once and decides which week to open. A stored date needs no request.
    // Otherwise the server is asked for the first free day of the chosen worker and services.
    LaunchedEffect(Unit) {
        var firstAvailableDate: Date
        try {
            firstAvailableDate = if (!predefinedDate.value.isNullOrEmpty()) {
                DateUtils.fromString(predefinedDate.value!!)
            } else {
                val response = service.getFirstFreeDayForWorkerAndServices(
                    FreeDaysAllMedicByWorkersForServicesRequest(
                        recordModel.clinicId.value,
                        recordModel.selectedBranch.value?.id ?: 0,
                        recordModel.doctorId.value,
                        recordModel.workerId.value,
                        recordModel.getReceptionKind(),
                        recordModel.getAllReceptionServices().map { it.servId }
                    )
                )
                val workingDays = response.workerWorkingDaysList
                // Uses the first free day of the first working-day list of the first worker. Any
                // empty list throws IndexOutOfBoundsException, which the next branch turns into
                // the no-free-dates message.
                val firstAvailableDay = workingDays[0].workingDayList[0].freeDay
                DateUtils.fromString(firstAvailableDay)
            }
        } catch (e: IndexOutOfBoundsException) {
            // When no free day exists, the page opens on the current date and shows the "no
            // reception soon" text instead of times.
            firstAvailableDate = DateUtils.getCurrentDate()
            noFreeDates.value = true
        } catch (e: Exception) {
            // Any other failure also opens on the current date, but shows the load error instead.
            firstAvailableDate = DateUtils.getCurrentDate()
            error.value = "Не удалось загрузить расписание. Пожалуйста, повторите попытку позднее."
        }

        // The later of minRecordDate and the first available date wins. With no minimum, the first
        // available date is used as it is.
        val minDate = recordModel.minRecordDate?.let { maxOf(it.toDate(), firstAvailableDate) } ?: firstAvailableDate
        val firstAvailableDateStart = DateUtils.getFirstDayOfWeek(minDate)
        val currentWeekStart = DateUtils.getFirstDayOfWeek()

        val diff = firstAvailableDateStart.time - currentWeekStart.time
        // Both dates are snapped to a week start, so the difference is a whole number of fixed
        // weeks. For example, three weeks ahead gives 3 × 604 800 000 ms, so weeksDiff is 3 and
        // the pager scrolls to page 53.
        val weeksDiff = (diff / MSECS_IN_WEEK).toInt()
        if (weeksDiff != 0)
            datePagerState.animateScrollToPage((maxWeeks / 2) + weeksDiff)

        // With a stored date the selection is set, and WeekView hands back its cells once that
        // week has loaded. Readiness is then left to the pager collectors. Without a stored date,
        // readiness is raised here directly.
        if (!predefinedDate.value.isNullOrEmpty())
            selectedDate.value = DateUtils.fromString(predefinedDate.value!!)
        else
            isReady.value = true
    }

    // Each change of the current page, including the first emission, marks the page not ready and
    // drops the time list and time selection. The selected date is kept, so returning to its week
    // restores its times.
    LaunchedEffect(datePagerState) {
        snapshotFlow { datePagerState.currentPage }.collect {
            isReady.value = false
            freeTimes.clear()
            selectedTime.value = null
        }
    }

    // Readiness returns only when the pager has settled on the page it was heading for, so the
    // week fetches wait until an animated scroll ends.
    LaunchedEffect(datePagerState) {
        snapshotFlow { datePagerState.settledPage }.collect { page ->
            if (page == datePagerState.targetPage) {
                isReady.value = true
            }
        }
    }

    // Keyed on a copy of the list, so the effect runs again whenever the free times change. The
    // stored time is selected once a fetched cell has the same date and start as its first entry.
    // The flag is then cleared so later lists do not override the user's choice.
    LaunchedEffect(freeTimes.toList()) {
        if (hasPredefinedTime.value) {
            val list = predefinedTime.value
            if (!list.isNullOrEmpty()) {
                if (freeTimes.any { it.date == list[0].date && it.time_start == list[0].time_start }) {
                    selectedTime.value = list[0]
                    hasPredefinedTime.value = false
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxHeight()
            .padding(bottom = 10.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = stepInfo.value.selectDateTime.description,
            modifier = Modifier.padding(horizontal = 15.dp),
            color = colorResource(R.color.colorBlackText)
        )

        error.value?.let {
            PrimaryTextError(it, Modifier.padding(horizontal = 15.dp))
        }

        Column {
            // Навигация между неделями
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The arrows move one page with animation, in the same way as a swipe, so they
                // trigger the same readiness cycle.
                IconButton(
                    onClick = { scrollToPreviousWeek(scope, datePagerState) },
                ) {
                    Icon(
                        modifier = Modifier,
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        tint = colorResource(R.color.colorPrimary),
                        contentDescription = "PreviousWeek"
                    )
                }

                PrimaryText(
                    text = "Дата:",
                    modifier = Modifier.padding(horizontal = 20.dp),
                    fontWeight = FontWeight.Bold
                )

                IconButton(
                    onClick = { scrollToNextWeek(scope, datePagerState) },
                ) {
                    Icon(
                        modifier = Modifier,
                        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                        tint = colorResource(R.color.colorPrimary),
                        contentDescription = "NextWeek"
                    )
                }
            }

            // One neighbouring page on each side is also composed, so adjacent weeks fetch in
            // advance. Only the current page re-delivers the selected date, because of its
            // isVisible check.
            HorizontalPager(
                state = datePagerState,
                modifier = Modifier.fillMaxWidth(),
                beyondViewportPageCount = 1
            ) { page ->
                WeekPage(
                    maxWeeks,
                    datePagerState,
                    service,
                    recordModel,
                    isReady,
                    selectedDate,
                    freeTimes,
                    selectedTime,
                    error,
                    page
                )
            }
        }

        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
        ) {
            // The no-free-dates message wins over the rest. Next, isDateAllowed in the view model
            // gates the section: a disallowed date shows the minimum-date message, and an allowed
            // one shows the time section.
            if (noFreeDates.value) {
                PrimaryText(
                    "Записи на ближайшее время нет",
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
            } else if (!recordModel.isDateAllowed(selectedDate.value)) {
                // Names the service only when exactly one is selected. Several services, or a null
                // list, give the generic phrase.
                val servicesName = selectedServices.value?.let {
                    if (it.size != 1) "выбранные услуги" else it[0].name
                } ?: "выбранные услуги"

                PrimaryTextError(
                    "Записаться на $servicesName можно не ранее ${recordModel.minRecordDate?.weeklyDate}",
                    modifier = Modifier.padding(5.dp),
                    textAlign = TextAlign.Center,
                )
            } else {
                // In a record without time, no time chips are shown and an administrator is said
                // to arrange the time.
                if (recordWithoutTime) {
                    PrimaryText(
                        text = "Для согласования времени приема с Вами свяжется администратор медицинского центра",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    PrimaryText(
                        text = "Время:",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        fontWeight = FontWeight.Bold,
                    )
                }

                if (!recordWithoutTime) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        // An empty list, which also happens right after a page change, shows the
                        // prompt to choose a date.
                        if (freeTimes.isEmpty()) {
                            PlaceholderText("Выберите дату")
                        } else {
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Matching is by date and start time, not by object identity,
                                // because a stored cell from the view model has to highlight the
                                // equal fetched cell.
                                freeTimes.forEach { time ->
                                    val isSelected =
                                        selectedTime.value?.date == time.date && selectedTime.value?.time_start == time.time_start
                                    TimeChip(
                                        selected = isSelected,
                                        time = time.time_start,
                                        onClick = { selectTimeCell(time, selectedTime) }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.weight(1f))

        // A date is always required. A time is required unless the record is without time.
        val nextEnabled = selectedDate.value != null && (recordWithoutTime || selectedTime.value != null)
        // The lambda is kept across recompositions, but it reads the state holders at click time,
        // so it always confirms the current selection.
        val onConfirm = remember(recordModel, onNext) { { confirmReceptionDate(recordModel, recordWithoutTime, onNext, selectedDate, selectedTime) } }
        PrimaryButton(
            "Далее",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            enabled = nextEnabled,
            onClick = onConfirm
        )
    }
}

/**
 * Draws a time as clickable text. A disabled state takes precedence over a selected one for the
 * background, text and border colours.
 */
@Composable
private fun TimeChip(
    enabled: Boolean = true,
    selected: Boolean,
    time: String,
    onClick: () -> Unit
) {
    val bg = when {
        !enabled -> colorResource(R.color.colorDisable)
        selected -> colorResource(R.color.colorPrimary)
        else -> colorResource(R.color.colorItemBack)
    }
    val fg = when {
        !enabled -> colorResource(R.color.colorPrimary).copy(alpha = 0.6f)
        selected -> colorResource(R.color.colorItemText)
        else -> colorResource(R.color.colorPrimary)
    }
    val border = when {
        !enabled -> Color.Transparent
        selected -> Color.Transparent
        else -> colorResource(R.color.colorPrimary)
    }

    Text(
        text = time,
        fontSize = 14.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, border, RoundedCornerShape(8.dp))
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = fg
    )
}

/**
 * These accessors only forward to the value of a state holder. WeekPage and confirmReceptionDate
 * read and write the shared selection through them.
 */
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

fun writeIsReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNoFreeDates(state: State<Boolean>): Boolean {
    return state.value
}

private fun writeNoFreeDates(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readError(state: State<String>): String {
    return state.value
}

private fun writeError(state: MutableState<String?>, message: String?) {
    state.value = message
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

private fun writeHasPredefinedTime(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedServices(state: State<List<ServiceModel>>): List<ServiceModel> {
    return state.value
}

private fun readStepInfo(state: State<ReceptionRecordSteps>): ReceptionRecordSteps {
    return state.value
}

/**
 * Launched in the composition's scope, so a scroll still in progress stops when the page leaves
 * composition.
 */
private fun scrollToPreviousWeek(scope: CoroutineScope, pagerState: PagerState) {
    scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
}

private fun scrollToNextWeek(scope: CoroutineScope, pagerState: PagerState) {
    scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
}

/**
 * Adapts the shared page state to one WeekView. It turns a pager index into a week start, a
 * loading flag and a visibility flag, and wraps the shared lists into callbacks.
 */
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
    error: MutableState<String?>,
    page: Int
) {
    // Pages are whole weeks, centred on the current one
    val timeOffset = (page - maxWeeks / 2) * MSECS_IN_WEEK
    // Page 52 gives +2 × 604 800 000 ms from now, and getFirstDayOfWeek then snaps that moment to
    // the start of its week.
    val weekDate = DateUtils.getFirstDayOfWeek(Date(Date().time + timeOffset))
    val isLoading = !readIsReady(isReady)
    // Only the current page counts as visible, which limits the re-delivery of the selected date
    // to one week.
    val isVisible = page == datePagerState.currentPage
    val date = readSelectedDate(selectedDate)
    // Remembered without keys, because the captured state holders stay the same for the lifetime
    // of the page.
    val onTimesSelected = remember<(Date, List<DateTimeReceptionRecordCell>) -> Unit> {
        { date: Date, times: List<DateTimeReceptionRecordCell> ->
            writeSelectedDate(selectedDate, date)
            // A delivery that arrives while the page is not ready keeps the current time
            // selection. Once ready, a new day choice clears it.
            if (readIsReady(isReady)) {
                writeSelectedTime(selectedTime, null)
            }
            // The list is replaced in place, not reassigned, so every page and the predefined-time
            // effect keep watching the same list.
            freeTimes.clear()
            freeTimes.addAll(times)
        }
    }
    val onError = remember {
        { msg: String? ->
            writeError(error, msg)
        }
    }
    WeekView(weekDate, service, recordModel, isLoading, isVisible, date, onTimesSelected, onError)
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
    // The button is enabled only with a date selected, so the non-null assertion holds for clicks
    // from this page.
    val date: Date = readSelectedDate(selectedDate)!!
    recordModel.setSelectedReceptionDate(DateUtils.toString(date))
    // Without a time, a single cell is built from the date string and the selected branch's id,
    // falling back to zero when no branch is selected.
    if (recordWithoutTime) {
        val s = DateUtils.toString(date)
        val branch = recordModel.selectedBranch.value
        val id = branch?.id ?: 0
        recordModel.setSelectedTimeList(listOf(DateTimeReceptionRecordCell(s, "", "", true, id)))
    } else {
        // Outside the no-time mode the button needs a selected time, so this cell is present.
        val cell: DateTimeReceptionRecordCell = readSelectedTime(selectedTime)!!
        recordModel.setSelectedTimeList(listOf(cell))
        // The branch of the chosen cell replaces the branch held in the view model for the later
        // steps.
        recordModel.setBranchId(cell.branch_id)
    }
    // onNext is called only after the view model holds both the date and the time list.
    onNext()
}

// Date and time selection page: draws its header and hands over to the page content.
@Composable
fun DateTimeSelectionPage(
    onBack: () -> Unit,
    onNext: () -> Unit
) {
    val activity = LocalActivity.current as ComponentActivity
    val viewModel = viewModel<ReceptionRecordViewModel>(viewModelStoreOwner = activity)
    // The page index is read once, when this page first composes.
    val pageIndex = remember { viewModel.getCurrentPageIndex() }
    val serviceKindStepsInfo by viewModel.serviceKindStepsInfo.collectAsState()

    // Going back clears the stored date and times in the shared view model. Coming back to this
    // step then looks up the first free day again instead of restoring the old choice.
    val onBackClick = remember {{
        viewModel.setSelectedReceptionDate(null)
        viewModel.setSelectedTimeList(null)
        onBack()
    }}

    // The system back gesture takes the same path as the header's back button.
    BackHandler {
        onBackClick()
    }

    Column {
        RecordPageHeader(
            page = pageIndex,
            title = serviceKindStepsInfo.selectDateTime.title,
            onBack = onBackClick
        )
        DateTimeSelectionPageContent(onNext)
    }
}
