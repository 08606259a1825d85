package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Date
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.FreeDaysAllMedicByWorkersForServicesRequest
import ru.jalnezo.simedpatientcommon.core.entities.reception.DateTimeReceptionRecordCell
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.utils.DateUtils

@Composable
fun DateTimeSelectionPage(
    onNext: () -> Unit,
    onBack: () -> Unit
) {
    DateTimeSelectionPageContent(onNext)
}

@Composable
private fun DateTimeSelectionPageContent(onNext: () -> Unit) {
    // The cast throws if there is no activity or it is not a ComponentActivity. The view model is
    // scoped to the activity, so this page shares record state with the other booking steps.
    val context = LocalActivity.current as ComponentActivity
    val scope = rememberCoroutineScope()
    val recordModel = viewModel<ReceptionRecordViewModel>(context)

    val service = remember { ApiClient.getService(context) }

    // The pager starts in the middle, on page 50, which stands for the current week. That leaves
    // 50 weeks back and 49 forward.
    val maxWeeks = 100
    val datePagerState = rememberPagerState(initialPage = maxWeeks / 2, pageCount = { maxWeeks })

    val freeTimes = remember { mutableStateListOf<DateTimeReceptionRecordCell>() }

    val selectedDate = remember { mutableStateOf<Date?>(null) }
    val selectedTime = remember { mutableStateOf<DateTimeReceptionRecordCell?>(null) }
    val isReady = remember { mutableStateOf(false) }
    val noFreeDates = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // This is read once, on first composition. A doctor change made later while the page is shown
    // is not picked up.
    val recordWithoutTime = remember { recordModel.selectedDoctor.value?.recordWithoutTime == true }
    val predefinedDate = recordModel.selectedReceptionRecordDate.collectAsState()
    val predefinedTime = recordModel.selectedReceptionRecordTime.collectAsState()
    // Kept as state so the predefined time is applied at most once. It is cleared after its first
    // match, so later slot reloads do not re-select it.
    val hasPredefinedTime = remember { mutableStateOf(!recordModel.selectedReceptionRecordTime.value.isNullOrEmpty()) }

    val selectedServices = recordModel.selectedServices.collectAsState()
    val stepInfo = recordModel.serviceKindStepsInfo.collectAsState()

    // Runs once per entry to the page. A predefined date skips the network call.
    LaunchedEffect(Unit) {
        var firstAvailableDate: Date
        try {
            firstAvailableDate = if (!predefinedDate.value.isNullOrEmpty()) {
                DateUtils.fromString(predefinedDate.value!!)
            } else {
                val response = service.getFirstFreeDayForWorkerAndServices(
                    FreeDaysAllMedicByWorkersForServicesRequest(
                        recordModel.clinicId.value.toInt(),
                        recordModel.selectedBranch.value?.id ?: 0,
                        recordModel.doctorId.value.toInt(),
                        recordModel.workerId.value.toInt(),
                        recordModel.getReceptionKind(),
                        recordModel.allReceptionServices.map { it.servId }
                    )
                )
                val workingDays = response.workerWorkingDaysList
                // Empty working-day lists throw IndexOutOfBoundsException here. That is reported
                // as "no free dates" rather than as a load error.
                val firstAvailableDay = workingDays[0].workingDayList[0].freeDay
                DateUtils.fromString(firstAvailableDay)
            }
        } catch (e: IndexOutOfBoundsException) {
            firstAvailableDate = DateUtils.currentDate
            noFreeDates.value = true
        } catch (e: Exception) {
            firstAvailableDate = DateUtils.currentDate
            error.value = "Не удалось загрузить расписание. Пожалуйста, повторите попытку позднее."
        }

        // Takes the later of the model's minimum record date and the first free day.
        val minDate = recordModel.minRecordDate?.let { maxOf(it.toDate(), firstAvailableDate) } ?: firstAvailableDate
        val firstAvailableDateStart = DateUtils.getFirstDayOfWeek(minDate)
        val currentWeekStart = DateUtils.firstDayOfWeek

        val diff = firstAvailableDateStart.time - currentWeekStart.time
        // One week is 7*24*60*60*1000 = 604,800,000 ms. Both values are week starts, so two weeks
        // ahead gives 2. Integer division truncates, so any shortfall below a whole week counts
        // one week less.
        val weeksDiff = (diff / (7 * 24 * 60 * 60 * 1000)).toInt()
        // Page 50 is already the current week, so no scroll is needed when the offset is zero.
        if (weeksDiff != 0)
            datePagerState.animateScrollToPage((maxWeeks / 2) + weeksDiff)

        // With a predefined date, isReady is left to the settled-page collector below, which fires
        // once the scroll ends.
        if (!predefinedDate.value.isNullOrEmpty())
            selectedDate.value = DateUtils.fromString(predefinedDate.value!!)
        else
            isReady.value = true
    }

    // Also fires on the first emission. Every page change drops the slots and the selected time so
    // the previous week's times are not shown, while the selected date is kept.
    LaunchedEffect(datePagerState) {
        snapshotFlow { datePagerState.currentPage }.collect {
            isReady.value = false
            freeTimes.clear()
            selectedTime.value = null
        }
    }

    LaunchedEffect(datePagerState) {
        // settledPage passes through intermediate pages during an animated scroll. Only the page
        // the scroll was aimed at marks the pager ready.
        snapshotFlow { datePagerState.settledPage }.collect { page ->
            if (page == datePagerState.targetPage) {
                isReady.value = true
            }
        }
    }

    // The key is a copy of the list, so the effect restarts whenever the loaded slots change.
    LaunchedEffect(freeTimes.toList()) {
        if (hasPredefinedTime.value) {
            val list = predefinedTime.value
            if (!list.isNullOrEmpty()) {
                // Only the first predefined entry is used. It is matched by date and start time,
                // not by object equality.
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
                IconButton(
                    onClick = { goToPreviousWeek(scope, datePagerState) },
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
                    onClick = { goToNextWeek(scope, datePagerState) },
                ) {
                    Icon(
                        modifier = Modifier,
                        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                        tint = colorResource(R.color.colorPrimary),
                        contentDescription = "NextWeek"
                    )
                }
            }

            // Neighbouring pages are composed in advance, and all pages receive the same shared
            // state holders.
            HorizontalPager(
                state = datePagerState,
                modifier = Modifier.fillMaxWidth(),
                beyondViewportPageCount = 1
            ) { page ->
                PagerDayContent(
                    maxWeeks,
                    datePagerState,
                    service,
                    recordModel,
                    isReady,
                    selectedDate,
                    freeTimes,
                    selectedTime,
                    error,
                    this,
                    page
                )
            }
        }

        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
        ) {
            // "No free dates" takes priority over the minimum-date warning.
            if (noFreeDates.value) {
                PrimaryText(
                    "Записи на ближайшее время нет",
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
            } else if (!recordModel.isDateAllowed(selectedDate.value)) {
                val servicesName = selectedServices.value?.let {
                    // A name is shown only for exactly one service. An empty or null list falls
                    // back to the generic phrase, so it[0] is never read on an empty list.
                    if (it.size != 1) "выбранные услуги" else it[0].name
                } ?: "выбранные услуги"

                PrimaryTextError(
                    "Записаться на $servicesName можно не ранее ${recordModel.minRecordDate?.weeklyDate}",
                    modifier = Modifier.padding(5.dp),
                    textAlign = TextAlign.Center,
                )
            } else {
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
                        if (freeTimes.isEmpty()) {
                            PlaceholderText("Выберите дату")
                        } else {
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                freeTimes.forEach { time ->
                                    val isSelected =
                                        selectedTime.value?.date == time.date && selectedTime.value?.time_start == time.time_start
                                    DateTimeChip(
                                        selected = isSelected,
                                        time = time.time_start,
                                        onClick = { selectTime(time, selectedTime) }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.weight(1f))

        // A date is always required. A time is required only when the doctor does not record
        // without time.
        val nextEnabled = selectedDate.value != null && (recordWithoutTime || selectedTime.value != null)
        // The lambda captures the state holders, not their values, so it reads the current
        // selection when clicked.
        val onConfirm = remember(recordModel, onNext) { { confirmSelection(recordModel, recordWithoutTime, onNext, selectedDate, selectedTime) } }
        PrimaryButton(
            "Далее",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            enabled = nextEnabled,
            onClickListener = onConfirm
        )
    }
}

@Composable
private fun DateTimeChip(
    enabled: Boolean = true,
    selected: Boolean,
    time: String,
    onClick: () -> Unit
) {
    // The disabled look wins over the selected look.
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

    // Clip comes before background so the fill is rounded. Clickable comes before padding so the
    // padded area also responds to taps.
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
