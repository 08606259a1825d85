package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.twotone.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.constants.PaymentState
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.AppAlertDialog
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PaymentButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import ru.jalnezo.simedpatientcommon.utils.IntentUtils

/**
 * Card for one reception record: date and branch, doctor or document, payment state, online call,
 * documents, cancellation, questionnaires, services, preparation notes, a medical record link and
 * a review block. The local state below is remembered per composition and is never written back
 * into receptionRecord.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReceptionRecordInfoPage(
    receptionRecord: ReceptionRecord,
    worker: WorkerDataModel,
    useDocSigning: Boolean,
    useQuestionary: Boolean,
    useMedicalRecord: Boolean,
    useExternalReviewSource: Boolean,
    cancelRecordHourLimit: Int,
    onPaymentClick: () -> Unit,
    onInstallAppForOnlineReception: () -> Unit,
    navigateToDocumentView: () -> Unit,
    navigateToEMR: () -> Unit,
    onUpdateRecords: () -> Unit,
    navigateBack: () -> Unit = {}
) {
    val emrModel = hiltViewModel<EMRViewModel>()
    val receptionModel = hiltViewModel<ReceptionRecordManagementViewModel>()
    val consentModel = hiltViewModel<UserConsentViewModel>()
    val userModel = hiltViewModel<UserDataViewModel>()
    val documentModel = hiltViewModel<DocumentViewModel>()

    // The cast requires this composable to be hosted in a ComponentActivity; any other context
    // throws here.
    val context = LocalContext.current as ComponentActivity

    val receptionType = receptionRecord.receptionType
    val isCancelled = receptionType == ReceptionRecordType.Cancelled
    val date: String? = DateUtils.reformatDateTime(receptionRecord.dateTime)
    // A partially paid amount counts only for Approved records. For every other type it is 0.0, so
    // the paid label shows no amount.
    val partiallyPaid = if (receptionType == ReceptionRecordType.Approved) receptionRecord.partiallyPaidForServices else 0.0
    val hasReview = receptionRecord.review != null

    val servicesWithPrepare = receptionModel.servicesWithPrepare

    val currentUser by userModel.currentUser.collectAsState()
    val isContractSigned by documentModel.isContractSigned.collectAsState()
    val receptionDocsStatus by documentModel.receptionDocsStatus.collectAsState()
    val isDocumentsSaving by documentModel.isDocumentsSaving.collectAsState()

    var isCancelStarted by remember { mutableStateOf(false) }
    var showDenyCancelDialog by remember { mutableStateOf(false) }
    var showConfirmCancelDialog by remember { mutableStateOf(false) }

    val isQuestionnairesLoading by receptionModel.isQuestionnairesLoading.collectAsState()
    val questionnaires by receptionModel.questionnaires.collectAsState()
    val completedForms by receptionModel.forms.collectAsState()
    val questionnairesError by receptionModel.questionnairesError.collectAsState()

    // A rating of 0 means no star has been chosen yet, and the send button below stays disabled.
    var rating by remember { mutableFloatStateOf(0f) }
    var review by remember { mutableStateOf("") }

    Page(title = stringResource(R.string.title_reception_card)) {
        Row {
            // reformatDateTime must return a value for this record's dateTime, or the non-null
            // assertion throws while the page is composing.
            TextBold(date!!)
            Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))
            TextInfo(receptionRecord.branchName, Modifier, true, colorResource(R.color.colorTextSecondary))
        }

        // Records with a docId show the document name, except those with documentType 7, which
        // show the doctor and worker names like records without a docId.
        if (receptionRecord.docId != null && receptionRecord.documentType != 7) {
            TextH3(receptionRecord.documentName)
        } else {
            Column {
                TextH3(receptionRecord.doctorName)
                Text(receptionRecord.workerName, fontSize = 18.sp)
            }
        }

        // Only a record with a positive total gets the total and a payment status. A free record
        // shows neither.
        if (receptionRecord.sumDiscount > 0.0) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))) {
                // Locale.US keeps a dot as the decimal separator, so 1234.5 renders as "1234.50
                // ₽".
                TextBold(String.format(Locale.US, "Итого: %.2f ₽", receptionRecord.sumDiscount))
                // The discount is the gap between sum and sumDiscount. For example, sum 1000 and
                // sumDiscount 850 render "(скидка: 150.00 ₽)".
                if (receptionRecord.sum > receptionRecord.sumDiscount) {
                    TextBold(String.format(Locale.US, "(скидка: %.2f ₽)", receptionRecord.sum - receptionRecord.sumDiscount))
                }
                // While a cancellation is in progress, that notice replaces the paid, unpaid and
                // cancelled text.
                if (receptionRecord.processOfCancellation) {
                    TextInfo(
                        text = "В процессе отмены",
                        color = colorResource(R.color.colorTextSecondary)
                    )
                } else {
                    var paidText = ""
                    if (isCancelled) {
                        // For internetRecordState values other than 2, 3 and 4, paidText stays
                        // empty and an empty warning line is shown.
                        when (receptionRecord.internetRecordState) {
                            2 -> paidText = "Отклонено клиникой"
                            3 -> paidText = "Отменено"
                            4 -> paidText = "Отменено клиникой"
                            else -> {}
                        }
                        TextInfo(
                            text = paidText,
                            color = colorResource(R.color.colorWarning)
                        )
                    } else if (receptionRecord.paymentStatus) {
                        // The amount is appended only when partiallyPaid is above zero. For
                        // example, 500 renders "оплачено 500.00 ₽", and 0 renders "оплачено".
                        if (partiallyPaid > 0.0) {
                            paidText = String.format(Locale.US, " %.2f ₽", partiallyPaid)
                        }
                        TextInfo(
                            text = "оплачено$paidText",
                            color = colorResource(R.color.colorGreen)
                        )
                    } else {
                        TextInfo(
                            text = "не оплачено",
                            color = colorResource(R.color.colorWarning)
                        )
                    }
                }
            }
        }

        if (receptionRecord.sumDiscount > 0.0 && !isCancelled && receptionRecord.paymentState == PaymentState.Allow) {
            PaymentButton("Оплатить", Modifier.fillMaxWidth(), isContractSigned != null, onPaymentClick)
        }

        // The invoice line needs an order with a non-blank date that is marked as paid.
        if (receptionRecord.order != null && !receptionRecord.order!!.orderDate.isNullOrBlank() && receptionRecord.order!!.paymentStatus) {
            TextInfo(
                text = "Счёт №" + receptionRecord.order!!.orderNumber + " от " + DateUtils.reformatDate(receptionRecord.order!!.orderDate),
                color = colorResource(R.color.colorPrimary)
            )
        }

        // The online reception button needs a conference URL and either a paid record or a zero
        // total.
        if (!receptionRecord.conferenceUrl.isNullOrEmpty() && (receptionRecord.paymentStatus || receptionRecord.sumDiscount == 0.0)) {
            StartOnlineReceptionButton(
                receptionRecord,
                dimensionResource(R.dimen.default_text_size).value.sp,
                onInstallAppForOnlineReception,
                Modifier.fillMaxWidth()
            )
        }

        // The documents block stays hidden until receptionDocsStatus has a value.
        if (useDocSigning && receptionDocsStatus != null) {
            SignedReceptionDocsView(
                { document ->
                    documentModel.openReceptionDocument(currentUser, document)
                    navigateToDocumentView()
                },
                { consentModel.signReceptionDocuments(userModel, receptionRecord) },
                { documents -> documentModel.saveReceptionDocuments(context, currentUser, documents) },
                isDocumentsSaving
            )
        }

        // Only records without a docId that are not cancelled can be cancelled. After
        // confirmation, isCancelStarted disables the button so the request cannot be sent twice.
        if (receptionRecord.docId == null && !isCancelled) {
            SecondaryButton("Отменить запись", Modifier.fillMaxWidth(), !isCancelStarted, true) {
                // Late cancellation of an approved reception is refused
                if (receptionType == ReceptionRecordType.Approved && !DateUtils.isCancelAllowed(receptionRecord, worker, cancelRecordHourLimit))
                    // Only Approved records are checked against the hour limit. Other types go
                    // straight to the confirmation dialog.
                    showDenyCancelDialog = true
                else
                    showConfirmCancelDialog = true
            }
        }

        if (useQuestionary && !isCancelled) {
            ReceptionQuestionnairesInfo(
                isQuestionnairesLoading,
                questionnaires,
                completedForms,
                questionnairesError,
                { receptionModel.getQuestionnairesForCurrentReception() }
            )
        }

        if (!receptionRecord.services.isNullOrEmpty()) {
            TextBold("Услуги")
            Column {
                receptionRecord.services.mapIndexed { index, service ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        TextInfo(service.servName, Modifier.weight(0.7f))
                        // Line total is cost times count. For example, cost 300 and count 2 render
                        // "600.00 ₽".
                        TextBold(String.format(Locale.US, "%.2f ₽", service.cost.toDouble() * service.count))
                    }
                    // Dividers go between rows, never after the last one.
                    if (index < receptionRecord.services.size - 1) Divider()
                }
            }
        }

        // Preparation notes appear only for internetRecordState 1 with no cancellation in
        // progress, and only for Waiting or Approved records.
        if (receptionRecord.internetRecordState == 1 && !receptionRecord.processOfCancellation) {
            when (receptionType) {
                ReceptionRecordType.Waiting, ReceptionRecordType.Approved -> {
                    if (servicesWithPrepare.isNotEmpty()) {
                        TextBold(
                            stringResource(R.string.services_has_prepare),
                            Modifier.padding(top = dimensionResource(R.dimen.default_padding)),
                            colorResource(R.color.colorWarning)
                        )
                        servicesWithPrepare.map {
                            TextBold(it.name)
                            TextInfo(it.message_to_prepare)
                        }
                    }
                }

                else -> {}
            }
        }

        // selectUser runs before navigateToEMR, so the selection is already set when the medical
        // record screen opens.
        if (useMedicalRecord && receptionRecord.medicalDataCount > 0) {
            PrimaryButton(
                "Показать выписку",
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    emrModel.selectUser(currentUser)
                    navigateToEMR()
                })
        }

        // When the external review link applies, the in-app rating block is not shown, even for
        // records with a docId. Once a review exists, this branch is skipped and the stored review
        // is shown below instead.
        if (useExternalReviewSource && receptionRecord.workerExternalReviewLink != null && !hasReview) {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Divider()
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.TwoTone.Star, null, Modifier.size(24.dp), colorResource(R.color.externalRatingStarColor))
                    Text(buildAnnotatedString {
                        append("Вы можете оставить отзыв о посещении по ")
                        withLink(
                            LinkAnnotation.Clickable(
                                "link",
                                TextLinkStyles(SpanStyle(color = colorResource(R.color.colorLink)))
                            ) {
                                IntentUtils.openLink(context, receptionRecord.workerExternalReviewLink)
                            }
                        ) {
                            append("ссылке")
                        }
                    }, fontSize = 15.sp)
                }
            }
        } else if (receptionRecord.docId != null) {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Divider()
                TextBold("Оценка посещения:")
                RatingBar(
                    receptionRecord.review?.rating?.toFloat() ?: rating,
                    editable = !hasReview,
                    onValueChange = { rating = it }
                )
                if (hasReview) {
                    receptionRecord.review.review?.let { TextInfo(it) }
                } else {
                    TextEdit(
                        review,
                        { review = it },
                        Modifier.height(200.dp),
                        singleLine = false,
                        placeholder = { Text("Отзыв") }
                    )
                    PrimaryButton(
                        "Отправить",
                        modifier = Modifier.fillMaxWidth(),
                        enabled = rating > 0f,
                        onClick = {
                            receptionModel.sendReview(context, receptionRecord, rating.toInt(), review) {
                                // After a successful send, the list is refreshed before leaving,
                                // so the previous screen shows the new review.
                                onUpdateRecords()
                                navigateBack()
                            }
                        })
                }
            }
        }
    }

    // These dialog fields are rebuilt on every composition from the two flags. An empty title
    // means no dialog is shown.
    var title = ""
    var text = ""
    var okButtonText = ""
    var cancelButtonText = ""
    var onOkButtonClick: () -> Unit = {}
    var onCancelButtonClick: () -> Unit = {}

    if (showDenyCancelDialog) {
        title = stringResource(R.string.reception_reject_cancel_info)
        text = stringResource(R.string.reception_reject_cancel_info_description)
        okButtonText = stringResource(R.string.button_ok)
        onOkButtonClick = { showDenyCancelDialog = false }
    }

    // This block is assigned last, so if both flags are set, the confirmation dialog's texts and
    // handlers win.
    if (showConfirmCancelDialog) {
        title = stringResource(R.string.reception_confirm_cancel_info)
        text = stringResource(R.string.reception_cancel_info_description)
        okButtonText = stringResource(R.string.button_proceed)
        cancelButtonText = stringResource(R.string.button_cancel)
        // The dialog is closed and the button disabled before the cancel request is issued.
        onOkButtonClick = {
            showConfirmCancelDialog = false
            isCancelStarted = true
            receptionModel.cancelReceptionRecord(receptionRecord)
        }
        onCancelButtonClick = { showConfirmCancelDialog = false }
    }

    if (title.isNotEmpty()) AppAlertDialog(
        title, text,
        okButtonText = okButtonText,
        onOkButtonClick = onOkButtonClick,
        cancelButtonText = cancelButtonText,
        onCancelButtonClick = onCancelButtonClick
    )
}

/**
 * Draws maxStars stars, filled up to value. Clicking a star reports its 1-based index as the new
 * value.
 */
@Composable
fun RatingBar(value: Float, maxStars: Int = 5, editable: Boolean, onValueChange: (Float) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        (1..maxStars).forEach { index ->
            val isSelected = index <= value
            Icon(
                Icons.TwoTone.Star, contentDescription = if (isSelected) "Filled star" else "Unfilled star", modifier = Modifier
                    .size(24.dp)
                    .clickable(enabled = editable) {
                        // Clicks do nothing while editable is false.
                        onValueChange(index.toFloat())
                    }, tint = if (isSelected) {
                    colorResource(R.color.colorStar)
                } else {
                    colorResource(R.color.colorStarInactive)
                })
        }
    }
}
