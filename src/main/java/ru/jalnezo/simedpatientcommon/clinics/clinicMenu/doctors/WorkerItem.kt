/*
 * Renders a list card for one clinic worker: photo, name, optional details, a line about the
 * nearest free appointment and an optional booking button. When a worker is first composed, the
 * effect either reuses a free day already stored on the model or asks ApiService for the first
 * free day for the branch, doctor and services. It then writes the result back onto the model, so
 * later compositions skip the request. Local state holds the shown text, an error flag, whether a
 * slot exists and whether booking is running.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.FreeDaysAllMedicByWorkersForServicesRequest
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * The whole card reports the worker to onClick, and isSelected only paints a light grey
 * background, so the caller owns selection. The booking button appears only when onRecord is
 * given, and detailsButton sits to the right of the text column.
 */
@Composable
fun WorkerItem(
    worker: WorkerDataModel,
    branchId: Int,
    doctorId: Int,
    api: ApiService,
    services: List<Int> = emptyList(),
    isSelected: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(15.dp, 10.dp),
    onRecord: (suspend (WorkerDataModel) -> Unit)? = null,
    onClick: (WorkerDataModel) -> Unit,
    detailsButton: @Composable () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The bitmap is converted once per workerId and kept across recompositions, so a new worker
    // object with the same id keeps the first picture.
    val image = remember(worker.workerId) {
        worker.GetLogo(context, false).asImageBitmap()
    }

    // These flags start empty each time the item enters composition, and the effect below fills
    // them. An empty freeDay is read as still loading.
    var freeDay by remember { mutableStateOf("") }
    var isFreeDayError by remember { mutableStateOf(false) }
    var hasFreeDay by remember { mutableStateOf(false) }
    var isRecordLoading by remember { mutableStateOf(false) }

    // Keyed on both the id and the checked flag, so a reused slot for another worker restarts the
    // lookup. The flags are reset first so the previous worker's result does not show for this
    // one.
    LaunchedEffect(worker.workerId, worker.freeDayChecked) {
        hasFreeDay = false
        isFreeDayError = false
        // For a model that was already checked, the stored date is shown, or the no-slots message
        // when it is null or blank, and the effect returns without calling the API.
        if (worker.freeDayChecked) {
            if (worker.freeDay.isNullOrBlank()) {
                freeDay = "Записи на ближайшее время нет"
            } else {
                freeDay = "Ближайшая запись на ${worker.freeDay}"
                hasFreeDay = true
            }
            return@LaunchedEffect
        }

        try {
            // This call suspends until the server answers, and it is cancelled if the keys change
            // or the item leaves composition.
            val rsp = api.getFirstFreeDayForWorkerAndServices(
                FreeDaysAllMedicByWorkersForServicesRequest(
                    worker.medorgId,
                    branchId,
                    doctorId,
                    worker.workerId,
                    0,
                    services
                )
            )

            // Only the first day of the first entry is used. If either list is empty, no slot is
            // shown and hasFreeDay stays false.
            if (rsp.workerWorkingDaysList.isNotEmpty() &&
                rsp.workerWorkingDaysList[0].workingDayList.isNotEmpty()
            ) {
                val date = DateUtils.reformatDate(
                    rsp.workerWorkingDaysList[0].workingDayList[0].freeDay
                )
                freeDay = "Ближайшая запись на $date"
                hasFreeDay = true
                // The reformatted date and the checked flag, written onto the model, act as a
                // cache: the next composition for this worker takes the early branch above.
                worker.freeDay = date
            } else {
                freeDay = "Записи на ближайшее время нет"
            }

            worker.freeDayChecked = true
            isFreeDayError = false
        } catch (e: Exception) {
            freeDay = "Не удалось загрузить расписание"
            isFreeDayError = true
        }
    }

    val source = remember { MutableInteractionSource() }

    // The background comes before padding, so the grey fills the padded area, while clickable
    // comes after padding, so only the inner area takes taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (isSelected) Modifier.background(Color.LightGray)
                else Modifier
            )
            .padding(contentPadding)
            .clickable(
                interactionSource = source,
                indication = null
            ) {
                onClick(worker)
            },
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // As the only weighted child of the row, this column takes all the width that
            // detailsButton leaves.
            Column(
                modifier = Modifier.weight(0.9f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Image(
                        bitmap = image,
                        contentDescription = null,
                        modifier = Modifier
                            .size(45.dp)
                            .clip(CircleShape)
                            .border(
                                1.dp,
                                colorResource(R.color.cardview_shadow_start_color),
                                CircleShape
                            )
                    )

                    Text(
                        text = worker.GetFIO(),
                        fontSize = 21.sp
                    )
                }

                // Specialization, qualification and workWith are each shown only when they are not
                // null or blank, with a smaller font for the less important ones.
                if (!worker.specialization.isNullOrBlank()) {
                    Text(
                        text = worker.specialization,
                        fontSize = 15.sp
                    )
                }

                if (!worker.qualification.isNullOrBlank()) {
                    Text(
                        text = worker.qualification,
                        color = colorResource(R.color.colorTextSecondary),
                        fontSize = 15.sp
                    )
                }

                if (!worker.workWith.isNullOrBlank()) {
                    Text(
                        text = worker.workWith,
                        color = colorResource(R.color.colorTextSecondary),
                        fontSize = 13.sp
                    )
                }

                if (worker.recordPrepaidOnly) {
                    Text(
                        text = "Запись только по предоплате",
                        color = colorResource(R.color.colorTextSecondary)
                    )
                }

                // Blank text means the effect has not set a result yet.
                if (freeDay.isBlank()) {
                    Text(text = "Ожидается загрузка")
                } else {
                    Text(
                        text = freeDay,
                        color = if (isFreeDayError)
                            colorResource(R.color.colorWarning)
                        else Color.Unspecified
                    )
                }
            }

            detailsButton()
        }

        if (onRecord != null) {
            // Setting the minimum interactive size to Unspecified stops Material3 components
            // inside from being padded up to the default touch-target size.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                PrimaryButton(
                    "Записаться на приём",
                    Modifier.fillMaxWidth(),
                    isRecordLoading,
                    hasFreeDay
                ) {
                    // The loading flag is set before the launch and cleared in invokeOnCompletion.
                    // That handler runs whether onRecord completes, fails or is cancelled, so the
                    // flag is reset in every case.
                    isRecordLoading = true
                    scope.launch {
                        onRecord(worker)
                    }
                        .invokeOnCompletion { isRecordLoading = false }
                }
            }
        }
    }
}
