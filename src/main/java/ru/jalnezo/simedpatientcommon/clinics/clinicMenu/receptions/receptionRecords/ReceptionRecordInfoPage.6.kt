package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.DenyCancelDialogMode
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.Review
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.utils.DateUtils

@Composable
fun RatingBar(
    rating: Float,
    maxRating: Int,
    enabled: Boolean,
    onRatingChanged: (Float) -> Unit
) {
    Row {
        // Star i is filled when i <= rating. A rating of 3.5 fills stars 1 to 3, and star 4 stays
        // outlined. Clicks only ever report whole numbers, and a maxRating below 1 draws nothing.
        for (i in 1..maxRating) {
            Box(
                Modifier
                    .padding(horizontal = 2.dp)
                    .clickable(enabled = enabled, onClick = {
                        onRatingChanged(i.toFloat())
                    })
            ) {
                Icon(
                    if (i > rating) Icons.Filled.StarBorder else Icons.Filled.Star,
                    tint = if (enabled) Color(0xFFFFD700) else Color.Gray,
                    contentDescription = "$i Stars",
                    modifier = Modifier.width(32.dp)
                )
            }
        }
    }
}

@Composable
fun SmallRatingBar(
    rating: Float,
    maxRating: Int
) {
    Row {
        for (i in 1..maxRating) {
            Box(
                Modifier
                    .padding(horizontal = 2.dp)
            ) {
                Icon(
                    if (i > rating) Icons.Filled.StarBorder else Icons.Filled.Star,
                    tint = Color(0xFFFFBF00),
                    contentDescription = "$i Stars",
                    modifier = Modifier.width(16.dp)
                )
            }
        }
    }
}

fun onDocumentOpened(
    documentModel: DocumentViewModel,
    navigateToDocumentView: () -> Unit,
    currentUser: State<UserDataModel?>,
    it: ReceptionDocumentEntity
) {
    // This throws if no user is set. The document is opened before navigating, so the view has it
    // when shown.
    documentModel.openDocument(it, currentUser.value!!.PatientId)
    navigateToDocumentView()
}

fun onUpdateReceptionDocuments(
    consentModel: UserConsentViewModel,
    userModel: UserDataViewModel,
    receptionRecord: ReceptionRecord
) {
    consentModel.updateReceptionDocuments(
        userModel.getActiveUserBarcode(),
        receptionRecord.internetEntryGUID
    )
}

fun onSaveAllDocuments(
    documentModel: DocumentViewModel,
    context: ComponentActivity,
    currentUser: State<UserDataModel?>,
    it: List<ReceptionDocumentEntity>
) {
    documentModel.saveAllDocuments(it, currentUser.value!!.PatientId, context)
}


// ////////////////////// //
// Обработчики событий //
// ////////////////////// //

fun onCancelRecordClick(
    receptionType: ReceptionRecordType, worker: WorkerDataModel?, cancelRecordHourLimit: Int,
    receptionRecord: ReceptionRecord,
    showDenyCancelDialog: MutableState<DenyCancelDialogMode>,
    showConfirmCancelDialog: MutableState<Boolean>
) {
    // Only approved records go through the deny checks. Every other type goes straight to the
    // confirmation dialog.
    if (receptionType == ReceptionRecordType.Approved) {
        // Если проверка по врачу включена и врач проходит по фильтру денай - отменяю процедуру отмены
        if (worker?.denyRecordCancel == true) {
            showDenyCancelDialog.value = DenyCancelDialogMode.Worker

            return
        }
        // Если проверка по времени включена И время меньше указанного в настройках
        else if (cancelRecordHourLimit > 0 && DateUtils.hoursToDate(receptionRecord.time!!) < cancelRecordHourLimit) {
            showDenyCancelDialog.value = DenyCancelDialogMode.Time

            return
        }
    }

    showConfirmCancelDialog.value = true
}

fun onOpenEmr(
    emrModel: EMRViewModel,
    navigateToEMR: () -> Unit,
    currentUser: State<UserDataModel?>
) {
    // This throws if no user is set. The data load starts before navigating.
    emrModel.loadEMRData(currentUser.value!!)
    navigateToEMR()
}

fun onSendReview(
    receptionModel: ReceptionRecordManagementViewModel,
    rating: MutableFloatState,
    review: MutableState<String>,
    receptionRecord: ReceptionRecord,
    context: ComponentActivity,
    onUpdateRecords: () -> Unit,
    navigateBack: () -> Unit
) {
    receptionModel.sendReview(
        rating.value.toInt(),
        review.value,
        {
            onReviewSent(receptionRecord, context, onUpdateRecords, navigateBack, review, rating)
        },
        { errorStr ->
            context.runOnUiThread {
                Toast.makeText(
                    context,
                    "Невозможно отправить сообщение. " + if (errorStr.isNotBlank())
                        "Ошибка: $errorStr"
                    else
                        "Неизвестная ошибка",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    )
}

fun onReviewSent(
    receptionRecord: ReceptionRecord,
    context: ComponentActivity,
    onUpdateRecords: () -> Unit,
    navigateBack: () -> Unit,
    review: MutableState<String>,
    rating: MutableFloatState
) {
    // This creates a review if the record has none, so the record shows the sent values before the
    // list is reloaded.
    if (receptionRecord.review == null) {
        receptionRecord.review = Review()
    }

    receptionRecord.review!!.review = review.value
    receptionRecord.review!!.rating = rating.value.toInt()
    receptionRecord.review!!.date = DateTimeHelper().getShortDottedDate()

    context.runOnUiThread {
        Toast.makeText(
            context, "Сообщение отправлено. Спасибо за обратную связь.",
            Toast.LENGTH_LONG
        ).show()
    }
    // Records are refreshed before leaving the page.
    onUpdateRecords()
    navigateBack()
}
