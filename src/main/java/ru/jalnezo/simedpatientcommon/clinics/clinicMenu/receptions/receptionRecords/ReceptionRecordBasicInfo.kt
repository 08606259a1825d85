/*
 * Renders the details of one reception record as a vertically scrolling Compose column. It shows
 * the date and branch, a heading, totals with a status, optional payment and cancel slots, an
 * invoice line, an online-reception button, a questionnaire card, the service list and preparation
 * notes. Nearly everything is read straight from the passed ReceptionRecord. The service catalog
 * is collected from ServiceRepository, and a LaunchedEffect keyed on it rebuilds the list of the
 * record's services that carry preparation messages. That list is read at the bottom of the
 * column. Two private helpers fix the 14sp text style used throughout.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.constants.PaymentState
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.repository.ServiceRepository
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * Each nullable slot lambda is only composed when non-null and its own condition holds, so callers
 * can omit payment, cancel or questionnaire handling.
 */
@Composable
fun ReceptionRecordBasicInfo(
    receptionType: ReceptionRecordType,
    record: ReceptionRecord,
    hasQuestionary: Boolean,
    modifier: Modifier = Modifier,
    paymentButton: (@Composable () -> Unit)? = null,
    cancelButton: (@Composable () -> Unit)? = null,
    onFillQuestionary: (() -> Unit)? = null
) {
    // The hard cast requires the hosting activity to be a ComponentActivity; any other host fails
    // at runtime here.
    val activity = LocalActivity.current as ComponentActivity
    // Catalog entries may be null, which is why the lookups below use a safe call on the id.
    val services by ServiceRepository(activity).service.collectAsState()
    // Remembered so the list survives recomposition; only the effect below writes to it.
    val servicesWithPrepare = remember { mutableStateListOf<ServiceModel>() }

    val partiallyPaid = record.partiallyPaid
    val date = record.dateString
    val cancelled = record.isCancelled

    var showInstallAppForOnlineReceptionDialog by remember { mutableStateOf(false) }

    // The dialog stays composed while the flag is true; its dismiss callback clears the flag, and
    // StartOnlineReceptionButton sets it.
    if (showInstallAppForOnlineReceptionDialog) {
        InstallAppForOnlineReceptionDialog {
            showInstallAppForOnlineReceptionDialog = false
        }
    }

    // Reruns whenever the catalog emits and clears first so entries are not duplicated. Example:
    // record services with servId 5 and 9, where the catalog's 5 has a message and 9 has null,
    // leave only entry 5. A servId listed twice in the record is added twice.
    LaunchedEffect(services) {
        servicesWithPrepare.clear()
        record.services?.forEach {
            if (services.firstOrNull { s -> s?.id == it.servId }?.message_to_prepare != null) {
                services.firstOrNull { s -> s?.id == it.servId }?.let { it1 ->
                    servicesWithPrepare.add(
                        it1
                    )
                }
            }
        }
    }

    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))
    ) {
        //дата, филиал
        Row(verticalAlignment = Alignment.Top) {
            TextBold(date)
            Spacer(modifier = Modifier.width(dimensionResource(R.dimen.default_padding)))
            TextInfo(record.branchName, color = colorResource(R.color.colorTextSecondary))
        }

        // Документ
        if (record.docId != null && record.documentType != 7) {
            TextH3(record.documentName)
        } else {
            Column {
                TextH3(record.doctorName)
                Text(record.workerName, fontSize = 18.sp)
            }
        }

        // With sumDiscount at zero or below, the whole row is skipped, including the payment or
        // cancellation status.
        if (record.sumDiscount > 0) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
                verticalAlignment = Alignment.Top
            ) {
                // Locale.US forces a dot decimal separator regardless of device locale.
                TextBold(String.format(Locale.US, "Итого: %.2f ₽", record.sumDiscount))
                // Example: sum 1500 and sumDiscount 1200 give "(скидка: 300.00 ₽)"; equal sums
                // show no discount text.
                if (record.sum > record.sumDiscount) {
                    TextBold(
                        String.format(
                            Locale.US,
                            "(скидка: %.2f ₽)",
                            record.sum - record.sumDiscount
                        )
                    )
                }

                // Status precedence: in cancellation, then cancelled, then paid, then unpaid; only
                // the first match is shown.
                if(record.processOfCancellation) {
                    TextInfo("В процессе отмены", color = colorResource(R.color.colorTextSecondary))
                } else if (cancelled) {
                    // Any internetRecordState other than 2, 3 or 4 yields an empty status text.
                    val status = when (record.internetRecordState) {
                        2 -> "Отклонено клиникой"
                        3 -> "Отменено"
                        4 -> "Отменено клиникой"
                        else -> ""
                    }
                    TextInfo(status, color = colorResource(R.color.colorWarning))
                } else if (record.paymentStatus) {
                    // Example: partiallyPaid 500 gives "оплачено 500.00 ₽"; zero gives plain
                    // "оплачено".
                    val paid = if (partiallyPaid > 0) String.format(Locale.US, " %.2f ₽", partiallyPaid) else ""
                    TextInfo("оплачено$paid", color = colorResource(R.color.colorGreen))
                } else {
                    TextInfo("не оплачено", color = colorResource(R.color.colorWarning))
                }
            }
        }

        // The payment slot appears only for an unpaid, non-cancelled record with a positive
        // discounted sum whose payment state is Allow.
        if (!record.paymentStatus && record.sumDiscount > 0 && !cancelled && record.getPaymentState() == PaymentState.Allow && paymentButton != null)
            paymentButton()

        if (record.order != null) {
            // This local shadows the outer record date within the block.
            val date = record.order.orderDate
            // The invoice line needs both a non-blank order date and a paid order.
            if (!date.isNullOrBlank() && record.order.paymentStatus) {
                TextInfo(
                    "Счёт №${record.order.orderNumber} от ${DateUtils.reformatDate(date)}",
                    color = colorResource(R.color.colorPrimary)
                )
            }
        }

        //онлайн приём
        val conferenceUrl = record.conferenceUrl
        if (!conferenceUrl.isNullOrEmpty()) {
            // The join button shows for paid records or ones whose discounted sum is exactly 0.0,
            // so an unpaid record with a positive sum gets none.
            if (record.paymentStatus || record.sumDiscount == 0.0) {
                StartOnlineReceptionButton(
                    receptionRecord = record,
                    fontSize = dimensionResource(R.dimen.default_text_size).value.sp,
                    onInstallAppClick = { showInstallAppForOnlineReceptionDialog = true },
                    buttonModifier = Modifier.fillMaxWidth(0.65f)
                )
            }
        }


        // Records tied to a document id never offer the cancel slot.
        if (record.docId == null && !cancelled && cancelButton != null) {
            cancelButton()
        }

        if (hasQuestionary) {
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),
                border = BorderStroke(1.dp, colorResource(id = R.color.colorLine)),
                colors = CardDefaults.elevatedCardColors(
                    containerColor = colorResource(id = R.color.colorBackgroundGray),
                    contentColor = colorResource(id = R.color.colorBlackText)
                ),
            ) {
                // Bottom padding is half the others, leaving room under the text button.
                val p = dimensionResource(R.dimen.default_padding)
                Column(
                    modifier = Modifier.padding(start = p, top = p, end = p, bottom = p / 2),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        stringResource(R.string.questionnaires_info),
                        color = colorResource(R.color.colorBlackText)
                    )

                    // A null onFillQuestionary makes the click a no-op; the negative x offset
                    // pulls the button left by one default padding.
                    TextButton(
                        { onFillQuestionary?.invoke() },
                        Modifier.offset(-dimensionResource(R.dimen.default_padding), 0.dp),
                        colors = ButtonDefaults.textButtonColors(
                            containerColor = colorResource(id = R.color.colorBackgroundGray),
                            contentColor = colorResource(id = R.color.colorPrimary)
                        ),
                        content = fillInButtonText
                    )
                }
            }
        }

        // Услуги
        if (!record.services.isNullOrEmpty()) {
            TextBold("Услуги")
            Column {
                // The index is only used to draw dividers between rows, never after the last one.
                record.services.forEachIndexed { index, service ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        TextInfo(
                            service.servName,
                            Modifier.weight(0.7f)
                        )
                        // The line total is cost times count, e.g. 250.0 × 3 shows "750.00 ₽".
                        TextBold(
                            String.format(
                                Locale.US,
                                "%.2f ₽",
                                service.cost * service.count
                            )
                        )
                    }

                    if (index < record.services.size - 1) {
                        Divider()
                    }
                }
            }
        }

        // Preparation notes are shown only for internetRecordState 1 not being cancelled, and only
        // for Waiting or Approved reception types.
        if (record.internetRecordState == 1 && !record.processOfCancellation)
            when (receptionType) {
                ReceptionRecordType.Waiting,
                ReceptionRecordType.Approved -> {
                    // The list stays empty until the catalog effect has run with matching entries,
                    // so the header appears only once prepared services are known.
                    if (servicesWithPrepare.isNotEmpty()) {
                        TextBold(
                            stringResource(R.string.services_has_prepare),
                            Modifier.padding(top = dimensionResource(R.dimen.default_padding)),
                            color = colorResource(R.color.colorWarning)
                        )
                        servicesWithPrepare.forEach {
                            TextBold(it.name)
                            TextInfo(it.message_to_prepare)
                        }
                    }
                }
                else -> {}
            }
    }
}

/**
 * Bold 14sp text; the default color is resolved from resources at each call.
 */
@Composable
private fun TextBold(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = colorResource(R.color.colorBlackText)
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Same size and default color as TextBold but in normal weight, used for secondary and status
 * text.
 */
@Composable
private fun TextInfo(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = colorResource(R.color.colorBlackText)
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 14.sp
    )
}
