/*
 * Renders a scrollable profile for one worker: a round photo, full name, a line about the nearest
 * free appointment, an optional booking button, and then specialization, qualification,
 * description and a bulleted services list. Text fields are normalised once per worker in
 * remembered blocks before layout. The nearest-slot line and the button's enabled state combine
 * the optional freeDay argument with the worker's own freeDay fields. The only mutable state is
 * the booking spinner flag, which the button's coroutine sets and clears.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.service.GoBackButton
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect

@Composable
fun WorkerInfo(
    worker: WorkerDataModel,
    freeDay: FreeDay? = null,
    fullScreen: Boolean = true,
    onRecord: (suspend (WorkerDataModel) -> Unit)? = null,
    onNavigateBack: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Keyed on worker.id only, so a new worker object with the same id keeps the earlier bitmap
    // and is not decoded again.
    val workerImageBitmap = remember(worker.id) { worker.GetLogo(context, true).asImageBitmap() }
    var isRecordLoading by remember { mutableStateOf(false) }
    // Builds one line from the non-blank parts, e.g. qualification "Therapist" and experience "10"
    // give "Therapist, стаж работы 10"; with neither it stays empty and nothing is shown at 155.
    val qualification = remember(worker) {
        var text = ""
        if (worker.qualification?.isNotBlank() == true) {
            // Converts literal backslash-n sequences from the data into real line breaks; the same
            // conversion is used for services and specialization.
            text += worker.qualification.replace("\\n", "\n")
        }
        if (worker.experience?.isNotBlank() == true) {
            if (text.isNotEmpty()) text += ", "
            text += "стаж работы ${worker.experience}"
        }
        text
    }
    val services = remember(worker) {
        if (worker.services?.isNotBlank() == true) {
            // For "A\\nB\\n" the split gives ["A", "B", ""], and dropLastWhile removes only the
            // trailing empty entries, leaving ["A", "B"]; empty lines in the middle stay and
            // render as empty bullets.
            worker.services.replace("\\n", "\n").split("\n").dropLastWhile { it.isEmpty() }
        } else null
    }
    // Scrolling is always applied; fullScreen only adds the full-size fill and gray background, so
    // an embedded use takes its size from the parent.
    Column(
        modifier = (if (fullScreen) Modifier
            .fillMaxSize()
            .background(colorResource(R.color.colorBackgroundGray)) else Modifier)
            .verticalScroll(rememberScrollState())
    ) {
        Page(
            Modifier.padding(top = 15.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Image(
                bitmap = workerImageBitmap,
                contentDescription = null,
                modifier = Modifier
                    .size(186.dp)
                    .clip(CircleShape)
                    .border(
                        1.dp,
                        colorResource(R.color.cardview_shadow_start_color),
                        CircleShape
                    )
                    .align(Alignment.CenterHorizontally)
            )

            Text(
                text = worker.GetFIO(),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )

            val freeDayText = worker.freeDay
            // Three states: an explicit freeDay argument takes precedence, then the worker's own
            // checked flag with its freeDay text, otherwise a shimmer placeholder.
            if (worker.freeDayChecked || freeDay != null) {
                if (freeDay != null) {
                    // An error string wins over the message and switches the colour to the warning
                    // colour.
                    Text(
                        text = freeDay.error ?: freeDay.message,
                        color = colorResource(
                            if (freeDay.error != null) R.color.colorWarning else R.color.colorTextSecondary
                        )
                    )
                } else {
                    Text(
                        text = if (freeDayText.isNullOrBlank()) "Записи на ближайшее время нет"
                        else "Ближайшая запись на ${worker.freeDay}",
                        color = colorResource(R.color.colorTextSecondary)
                    )
                }
            } else {
                // Placeholder while the nearest free day is still unknown
                Box(
                    Modifier
                        .fillMaxWidth(0.6f)
                        .height(16.dp)
                        .shimmerEffect()
                )
            }

            if (worker.recordPrepaidOnly) {
                Text(
                    "Запись только по предоплате",
                    color = colorResource(R.color.colorTextSecondary)
                )
            }
            if (onRecord != null) {
                PrimaryButton(
                    "Записаться на приём",
                    modifier = Modifier.fillMaxWidth(),
                    isLoading = isRecordLoading,
                    enabled = freeDayText.isNullOrBlank().not() || (freeDay?.exists == true),
                    onClick = {
                        isRecordLoading = true
                        coroutineScope.launch { onRecord(worker) }
                            .invokeOnCompletion { isRecordLoading = false }
                    }
                )
            }
            worker.specialization?.let {
                if (it.isNotBlank()) {
                    PrimaryBoldText(it.replace("\\n", "\n"))
                }
            }
            if (qualification.isNotEmpty()) {
                PrimaryText(qualification)
            }
            worker.workWith?.let {
                if (it.isNotBlank()) {
                    Text(
                        text = it,
                        fontSize = 13.sp
                    )
                }
            }
            if (worker.description.isNullOrEmpty().not()) {
                // The exact string "-1" is treated as no description and hides the whole section,
                // heading included.
                if (worker.description != "-1") {
                    Column {
                        PrimaryBoldText("Опыт работы:")
                        PrimaryText(worker.description)
                    }
                }
            }
            if (!services.isNullOrEmpty()) {
                Column {
                    PrimaryBoldText("Услуги:")
                    // Each entry becomes a row with a small primary-coloured dot followed by its
                    // text.
                    services.forEach {
                        Row(
                            modifier = Modifier.padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Box(
                                Modifier
                                    .size(10.dp)
                                    .background(colorResource(R.color.colorPrimary), CircleShape)
                            )
                            PrimaryText(it)
                        }
                    }
                }
            }
        }
        // Placed inside the scrolling column after the page content, so the back button scrolls
        // with it and appears only when a callback is given.
        onNavigateBack?.let { GoBackButton(it) }
    }
}
