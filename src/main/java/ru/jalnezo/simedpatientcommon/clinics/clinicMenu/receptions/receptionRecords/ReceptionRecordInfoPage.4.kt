package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.DenyCancelDialogMode
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData
import ru.jalnezo.simedpatientcommon.core.entities.Questionary
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.utils.IntentUtils

// Small readers and writers for the reception record info page's Compose state,
// and the handlers that call the clinic or cancel the current reception.

private fun ClinicOf(clinic: State<MedOrganizationData?>) = clinic.value
private fun servicesOf(services: State<List<ServiceModel>>) = services.value
private fun receptionDocsStatusOf(status: State<ActionStatus>) = status.value
private fun showDenyCancelDialogOf(showDenyCancelDialog: MutableState<DenyCancelDialogMode?>) = showDenyCancelDialog.value
private fun setShowDenyCancelDialog(showDenyCancelDialog: MutableState<DenyCancelDialogMode?>, mode: DenyCancelDialogMode?) {
    showDenyCancelDialog.value = mode
}
private fun showConfirmCancelDialogOf(showConfirmCancelDialog: MutableState<Boolean>) = showConfirmCancelDialog.value
private fun setShowConfirmCancelDialog(showConfirmCancelDialog: MutableState<Boolean>, value: Boolean) {
    showConfirmCancelDialog.value = value
}
private fun isCancelStartedOf(isCancelStarted: MutableState<Boolean>) = isCancelStarted.value
private fun setIsCancelStarted(isCancelStarted: MutableState<Boolean>, value: Boolean) {
    isCancelStarted.value = value
}
private fun isCancelSuccessOf(isCancelSuccess: State<Boolean?>) = isCancelSuccess.value
private fun isContractSignedOf(isContractSigned: State<Boolean?>) = isContractSigned.value
private fun currentUserOf(currentUser: State<UserDataModel?>) = currentUser.value
private fun isDocumentsSavingOf(isDocumentsSaving: State<Boolean>) = isDocumentsSaving.value
private fun isQuestionnairesLoadingOf(isQuestionnairesLoading: State<Boolean>) = isQuestionnairesLoading.value
private fun questionnairesOf(questionnaires: State<List<Questionary>>) = questionnaires.value
private fun completedFormsOf(completedForms: State<List<CompletedFormInfo>>) = completedForms.value
private fun questionnairesErrorOf(questionnairesError: State<String?>) = questionnairesError.value
/**
 * floatValue reads the primitive float without boxing it.
 */
private fun ratingOf(rating: MutableFloatState) = rating.floatValue
private fun setRating(rating: MutableFloatState, value: Float) {
    rating.floatValue = value
}
private fun reviewOf(review: MutableState<String>) = review.value
private fun setReview(review: MutableState<String>, value: String) {
    review.value = value
}

private fun callClinic(
    rr: ReceptionRecord,
    context: ComponentActivity,
    receptionModel: ReceptionRecordManagementViewModel,
    clinic: State<MedOrganizationData?>
) {
    // Records with branchId 0 use the clinic's phone list, or the clinic_phones string resource
    // while the clinic state is still null. Any other branchId asks the view model for the phone.
    val clinicPhone = if (rr.branchId == 0) {
        // The clinic's phones come one per line; dial the first one
        (ClinicOf(clinic)?.phones ?: context.getString(R.string.clinic_phones))
            .split(Regex("\n")).firstOrNull()
    } else {
        // This branch is the only one that can produce null, because split always returns at least
        // one element.
        receptionModel.getClinicPhone(rr)
    }

    // If there is no phone number, nothing is dialled and no intent is started.
    if (clinicPhone != null) IntentUtils.phoneCall(context, clinicPhone)
}

private fun cancelReception(
    receptionModel: ReceptionRecordManagementViewModel,
    showConfirmCancelDialog: MutableState<Boolean>,
    isCancelStarted: MutableState<Boolean>
) {
    // The confirmation dialog closes and the started flag is set before the request goes out. That
    // way the page already treats the cancel as in progress while the model's call runs.
    setShowConfirmCancelDialog(showConfirmCancelDialog, false)
    setIsCancelStarted(isCancelStarted, true)
    receptionModel.cancelCurrentReception()
}
