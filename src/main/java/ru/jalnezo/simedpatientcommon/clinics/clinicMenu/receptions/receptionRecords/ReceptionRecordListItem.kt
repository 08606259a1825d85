/*
 * Renders one reception record as a tappable row in a list. A weighted left column shows the date,
 * branch, doctor or document, statement availability, total and payment or cancellation status,
 * rating, and the online-visit and payment buttons. A right arrow icon closes the row. The status
 * text is built once at the top and shown only when the record has a positive total. Taps on the
 * row and on the payment button go back through callbacks that receive the record and the list
 * type.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.rememberBranchFontSize
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.constants.PaymentState
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.ui.PaymentButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText

/**
 * The type is never read here except to pass it back through onClick and onPaymentClick, so the
 * caller knows which list the record came from; isPaymentEnabled only affects the payment button.
 */
@Composable
fun ReceptionRecordListItem(
    type: ReceptionRecordType,
    record: ReceptionRecord,
    useMedicalRecords: Boolean,
    onClick: (ReceptionRecord, receptionItemType: ReceptionRecordType) -> Unit,
    onPaymentClick: (ReceptionRecord, receptionItemType: ReceptionRecordType) -> Unit,
    onAppInstallClick: () -> Unit,
    isPaymentEnabled: Boolean = true
) {
    val isCancelled = record.isCancelled()
    val partiallyPaid = record.partiallyPaid
    // For a paid record with partiallyPaid of 1500.5 this gives "оплачено 1500.50 ₽", and for a
    // paid record with partiallyPaid of 0 just "оплачено"; Locale.US keeps a dot as the decimal
    // separator.
    val payStatus = buildString {
        append(if (record.paymentStatus) {
                "оплачено" +
                if (partiallyPaid > 0) {
                    " %.2f ₽".format(Locale.US, partiallyPaid)
                } else ""
            } else {
                "не оплачено"
        })
    }
    // Pending cancellation takes priority over the cancelled states, and any internetRecordState
    // other than 2, 3 or 4 adds nothing.
    val cancelStatus = if (record.processOfCancellation) {
        " | " + "В процессе отмены"
    } else if (isCancelled) {
        when (record.internetRecordState) {
            2 -> " | Отклонено клиникой".uppercase(Locale.ROOT)
            3 -> " | Отменено".uppercase(Locale.ROOT)
            4 -> " | Отменено клиникой".uppercase(Locale.ROOT)
            else -> ""
        }
    } else ""
    // For example, "оплачено 1500.50 ₽ | В процессе отмены"; this combined text is shown only in
    // the total row when sumDiscount is positive.
    val paymentText = payStatus + cancelStatus
    // The branch font size comes from this helper, given a 74.dp offset and useTime set to true.
    val branchNameFontSize = rememberBranchFontSize(
        record = record,
        offsetWidth = 74.dp,
        useTime = true
    )

    // Remembered so the same interaction source survives recomposition; with indication set to
    // null the row gives no visual press feedback.
    val clickSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp).clickable(
                interactionSource = clickSource,
                indication = null
            ) {
                onClick(record, type)
            },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 0.9 weight leaves the rest of the row width to the trailing arrow icon.
        Column(modifier = Modifier.weight(0.9f),
            verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
            horizontalAlignment = Alignment.Start) {
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
                    verticalAlignment = Alignment.CenterVertically) {
                    PrimaryBoldText(record.dateString)
                    Text(
                        text = record.branchName,
                        fontSize = branchNameFontSize,
                        fontWeight = FontWeight.Normal,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // Records with no docId, or with documentType 7, are titled by doctor name; all
                // others are titled by document name.
                PrimaryBoldText(if (record.docId == null || record.documentType == 7) {record.doctorName} else {record.documentName })
            }
            // This uses the same condition as the title above, so the worker line appears only
            // when the title is the doctor name.
            if (record.docId == null || record.documentType == 7 ) {
                Text(text = record.workerName, fontSize = 14.sp, fontWeight = FontWeight.Normal)
            }

            // The statement hint needs both the caller's useMedicalRecords flag and the record's
            // hazMedicalData.
            if (useMedicalRecords && record.hazMedicalData)
                Row(horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painterResource(R.drawable.ic_file_text),
                        null,
                        modifier = Modifier.size(24.dp),
                        tint = colorResource(R.color.colorBlackText)
                    )
                    Text("Доступна выписка")
                }

            // A positive total shows the amount with the combined status, green if paid and
            // warning-coloured if not; otherwise only a cancellation state is shown, with the
            // pending state checked first.
            if (record.sumDiscount > 0) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "Итого: %.2f ₽".format(Locale.US, record.sumDiscount), fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = paymentText,
                        color = colorResource(if (record.paymentStatus) R.color.colorGreen else R.color.colorWarning)
                    )
                }
            } else if (record.processOfCancellation) {
                Text(
                    text = "В процессе отмены",
                    color = colorResource(R.color.colorTextSecondary)
                )
            } else if (isCancelled) {
                // This repeats the state mapping from cancelStatus but without the " | " prefix,
                // for records that have no total.
                Text(
                    text = when (record.internetRecordState) {
                        2 -> "Отклонено клиникой".uppercase(Locale.ROOT)
                        3 -> "Отменено".uppercase(Locale.ROOT)
                        4 -> "Отменено клиникой".uppercase(Locale.ROOT)
                        else -> ""
                    },
                    color = colorResource(R.color.colorWarning)
                )
            }
            // The rating bar is drawn only when a review with a rating exists.
            if (record.review?.rating != null)
                SmallRatingBar(record.review!!.rating!!.toFloat())

            //CompositionLocalProvider отключение увеличения высоты кнопки
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                // The online-visit button needs a non-empty conference URL and either a paid
                // record or a zero total, so an unpaid visit with a charge shows no join button.
                if (!record.conferenceUrl.isNullOrEmpty()
                    && (record.paymentStatus || record.sumDiscount == 0.0)
                ) {
                    StartOnlineReceptionButton(record, 14.sp, { onAppInstallClick() }, Modifier.fillMaxWidth())
                }
                // Payment is offered only for a positive total on a record that is not cancelled
                // and whose payment state is Allow; isPaymentEnabled can still disable the button.
                if (record.sumDiscount > 0 && !isCancelled &&
                    record.getPaymentState() == PaymentState.Allow)
                    PaymentButton("Оплатить", Modifier.fillMaxWidth(), isPaymentEnabled) { onPaymentClick(record, type) }
            }
        }
        // The arrow has no click handler of its own; taps on it are handled by the row's clickable
        // modifier.
        Icon(Icons.Default.KeyboardArrowRight, null)
    }
}
