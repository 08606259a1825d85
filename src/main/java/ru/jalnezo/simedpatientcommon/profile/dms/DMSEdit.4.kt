package ru.jalnezo.simedpatientcommon.profile.dms

import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import ru.jalnezo.simedpatientcommon.core.AppStateViewModel
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

// Accessors for the state held by the DMS edit screen.

private fun getCurrentPolicy(currentPolicyDelegate: State<InsurancePolicy?>): InsurancePolicy? {
    // Each accessor reads the holder's value on every call, so it always returns the current
    // state.
    return currentPolicyDelegate.value
}

private fun getCurrentUser(currentUserDelegate: State<UserDataModel?>): UserDataModel? {
    return currentUserDelegate.value
}

private fun getSelectedCompany(selectedCompanyDelegate: MutableState<InsuranceOrganization?>): InsuranceOrganization? {
    return selectedCompanyDelegate.value
}

private fun setSelectedCompany(selectedCompanyDelegate: MutableState<InsuranceOrganization?>, value: InsuranceOrganization?) {
    selectedCompanyDelegate.value = value
}

private fun getNumber(numberDelegate: MutableState<String>): String {
    return numberDelegate.value
}

private fun setNumber(numberDelegate: MutableState<String>, value: String) {
    numberDelegate.value = value
}

private fun getStartDate(startDateDelegate: MutableState<String>): String {
    return startDateDelegate.value
}

private fun setStartDate(startDateDelegate: MutableState<String>, value: String) {
    startDateDelegate.value = value
}

private fun getEndDate(endDateDelegate: MutableState<String>): String {
    return endDateDelegate.value
}

private fun setEndDate(endDateDelegate: MutableState<String>, value: String) {
    endDateDelegate.value = value
}

private fun isNumberInvalid(isNumberInvalidDelegate: MutableState<Boolean>): Boolean {
    return isNumberInvalidDelegate.value
}

private fun setNumberInvalid(isNumberInvalidDelegate: MutableState<Boolean>, value: Boolean) {
    isNumberInvalidDelegate.value = value
}

private fun isStartDateInvalid(isStartDateInvalidDelegate: MutableState<Boolean>): Boolean {
    return isStartDateInvalidDelegate.value
}

private fun setStartDateInvalid(isStartDateInvalidDelegate: MutableState<Boolean>, value: Boolean) {
    isStartDateInvalidDelegate.value = value
}

private fun isEndDateInvalid(isEndDateInvalidDelegate: MutableState<Boolean>): Boolean {
    return isEndDateInvalidDelegate.value
}

private fun setEndDateInvalid(isEndDateInvalidDelegate: MutableState<Boolean>, value: Boolean) {
    isEndDateInvalidDelegate.value = value
}

private fun isCompanyInvalid(isCompanyInvalidDelegate: MutableState<Boolean>): Boolean {
    return isCompanyInvalidDelegate.value
}

private fun setCompanyInvalid(isCompanyInvalidDelegate: MutableState<Boolean>, value: Boolean) {
    isCompanyInvalidDelegate.value = value
}

private fun getShowSelectImageDialog(showSelectImageDialogDelegate: MutableState<Boolean>): Boolean {
    return showSelectImageDialogDelegate.value
}

private fun setShowSelectImageDialog(showSelectImageDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showSelectImageDialogDelegate.value = value
}

private fun getSelectedPhoto(selectedPhotoDelegate: MutableState<ImageBitmap?>): ImageBitmap? {
    return selectedPhotoDelegate.value
}

private fun setSelectedPhoto(selectedPhotoDelegate: MutableState<ImageBitmap?>, value: ImageBitmap?) {
    selectedPhotoDelegate.value = value
}

private fun getTempPhotoUri(tempPhotoUriDelegate: MutableState<Uri>): Uri {
    return tempPhotoUriDelegate.value
}

private fun setTempPhotoUri(tempPhotoUriDelegate: MutableState<Uri>, value: Uri) {
    tempPhotoUriDelegate.value = value
}

private fun isSendingData(isSendingDataDelegate: State<Boolean>): Boolean {
    return isSendingDataDelegate.value
}

private fun getSendDataError(sendDataErrorDelegate: State<String?>): String? {
    return sendDataErrorDelegate.value
}

private fun isDataSent(isDataSentDelegate: MutableState<Boolean>): Boolean {
    return isDataSentDelegate.value
}

private fun setDataSent(isDataSentDelegate: MutableState<Boolean>, value: Boolean) {
    isDataSentDelegate.value = value
}

private fun isReadOnly(readOnlyDelegate: MutableState<Boolean>): Boolean {
    return readOnlyDelegate.value
}

private fun getShowDeleteDMSDialog(showDeleteDMSDialogDelegate: MutableState<Boolean>): Boolean {
    return showDeleteDMSDialogDelegate.value
}

private fun setShowDeleteDMSDialog(showDeleteDMSDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showDeleteDMSDialogDelegate.value = value
}

private fun launchCamera(
    context: ComponentActivity,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    tempPhotoUriDelegate: MutableState<Uri>
) {
    // Each launch creates a new temp Uri and stores it in state first. The camera writes into the
    // same Uri that the state holds afterwards.
    setTempPhotoUri(tempPhotoUriDelegate, createTempPictureUri(context))
    cameraLauncher.launch(getTempPhotoUri(tempPhotoUriDelegate))
}

// Locks the navigation menu while the policy is being sent.
private fun DisposableEffectScope.lockNavigation(
    appStateViewModel: AppStateViewModel,
    isSendingDataDelegate: State<Boolean>
): DisposableEffectResult {
    // The lock is checked only when the effect starts. If sending begins later, nothing is locked
    // until the effect is started again.
    if (isSendingData(isSendingDataDelegate)) {
        appStateViewModel.lockNavMenu(true,
            "Дождитесь отправки полиса")
    }
    // The unlock runs on every disposal, even when no lock was taken, so navigation never stays
    // locked once this effect leaves.
    return onDispose {
        appStateViewModel.lockNavMenu(false)
    }
}

private fun deleteDmsAndNavigate(
    model: DMSViewModel,
    context: ComponentActivity,
    navigateBack: () -> Unit,
    showDeleteDMSDialogDelegate: MutableState<Boolean>,
    currentUserDelegate: State<UserDataModel?>,
    currentPolicyDelegate: State<InsurancePolicy?>
) {
    // The dialog is hidden before the delete call, so it closes whether the delete succeeds or
    // fails.
    setShowDeleteDMSDialog(showDeleteDMSDialogDelegate, false)
    // With no current user, PatientId falls back to 0. With no current policy, deleteDMS receives
    // a null actionGuid.
    val userId = getCurrentUser(currentUserDelegate)?.PatientId ?: 0
    val success = model.deleteDMS(userId, getCurrentPolicy(currentPolicyDelegate)?.actionGuid)
    if (!success) {
        // runOnUiThread lets the toast be shown from whichever thread this runs on.
        context.runOnUiThread {
            Toast.makeText(
                context,
                "Не удалось удалить полис",
                Toast.LENGTH_LONG
            ).show()
        }
    } else {
        // This navigates back only on success. After a failure the user stays on the edit screen.
        navigateBack.invoke()
    }
}
