package ru.jalnezo.simedpatientcommon.profile.dms

import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.graphics.ImageBitmap
import androidx.core.app.ActivityCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.core.AppStateViewModel
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.InsuranceOrganizationsRepository
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannersViewModel
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.ui.Page

// Screen for adding a new DMS policy or viewing an existing one.
@Composable
fun DMSEdit(navigateBack: () -> Unit) {
    // The host must be a ComponentActivity; the cast throws otherwise.
    val context = LocalActivity.current as ComponentActivity
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val companiesRepository = remember {
        InsuranceOrganizationsRepository.getInstance(context)
    }
    // View models are scoped to the activity, so their state is shared with other screens of the
    // same activity.
    val model = viewModel<DMSViewModel>(viewModelStoreOwner = context)
    val userModel = viewModel<UserDataViewModel>(viewModelStoreOwner = context)
    val dmsBannerModel = viewModel<BannersViewModel>(viewModelStoreOwner = context)
    val appStateViewModel = viewModel<AppStateViewModel>(viewModelStoreOwner = context)

    val currentPolicy = model.currentPolicy.collectAsState()
    val currentUser = userModel.currentUser.collectAsState()

    // Field values are seeded once from the policy present at first composition; later policy
    // updates do not overwrite what the user typed.
    val selectedCompany = remember {
        mutableStateOf<String?>(currentPolicy.readPolicy()?.company ?: null)
    }
    val number = remember {
        mutableStateOf<String>(currentPolicy.readPolicy()?.number ?: "")
    }
    val startDate = remember {
        mutableStateOf<String>(
            currentPolicy.readPolicy()?.dateStart?.let { formatDate(it) } ?: ""
        )
    }
    val endDate = remember {
        mutableStateOf<String>(
            currentPolicy.readPolicy()?.dateEnd?.let { formatDate(it) } ?: ""
        )
    }
    val isNumberInvalid = remember { mutableStateOf(false) }
    val isStartDateInvalid = remember { mutableStateOf(false) }
    val isEndDateInvalid = remember { mutableStateOf(false) }
    val isCompanyInvalid = remember { mutableStateOf(false) }

    val showSelectImageDialog = remember { mutableStateOf(false) }
    val selectedPhoto = remember { mutableStateOf<ImageBitmap?>(null) }
    val tempPhotoUri = remember { mutableStateOf(Uri.EMPTY) }

    val isSendingData = model.isSendingData.collectAsState()
    val sendDataError = model.sendDataError.collectAsState()
    val isDataSent = remember { mutableStateOf(false) }

    // Computed once without keys, so the header stays as it was at first composition even if a
    // policy arrives later.
    val headerText = remember {
        if (currentPolicy.readPolicy() == null) "Добавление полиса ДМС" else "Полис ДМС"
    }
    // Read-only once the policy carries any status, and also while a send is in progress; keying
    // on both rebuilds the state when either changes.
    val readOnly = remember(currentPolicy.readPolicy(), isSendingData.readIsSending()) {
        mutableStateOf(currentPolicy.readPolicy()?.status != null || isSendingData.readIsSending())
    }

    val showDeleteDMSDialog = remember { mutableStateOf(false) }
    val selectPictureLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            // A cancelled pick returns null and keeps the previous photo.
            selectedPhoto.setSelectedPhoto(getBitmapFromUri(context, uri))
        }
    }
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // On failure or cancel the previous photo is kept.
            selectedPhoto.setSelectedPhoto(getBitmapFromUri(context, tempPhotoUri.readTempUri()))
        }
    }

    // Remembered once, so it keeps the launcher and the temp URI state from the first composition.
    val takePicture = remember { { context.launchCamera(cameraLauncher, tempPhotoUri) } }

    // If permission is granted after the request, the camera opens right away; on denial nothing
    // happens.
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { success ->
        if (success) {
            takePicture()
        }
    }
    // Back is intercepted only while sending; the user gets a toast instead of leaving mid-upload.
    BackHandler(isSendingData.readIsSending()) {
        context.runOnUiThread {
            Toast.makeText(context, "Дождитесь отправки полиса", Toast.LENGTH_LONG).show()

        }
    }
    LaunchedEffect(key1 = Unit) {
        companiesRepository.fetch()
    }

    // Runs on every change of the sending flag; the banner is refreshed only after a send started
    // here has finished and the main user is active.
    LaunchedEffect(isSendingData.readIsSending()) {
        if (isDataSent.readDataSent() && !isSendingData.readIsSending() && userModel.isMainUserActive()) {
            currentUser.readCurrentUser()?.let { dmsBannerModel.updateBannerVisibility(it) }

        }
    }
    // Sets the app-wide sending flag while sending; onDispose clears it when the flag changes or
    // the screen leaves composition.
    DisposableEffect(key1 = isSendingData.readIsSending()) {
        appStateEffect(appStateViewModel, isSendingData, this)
    }

    LaunchedEffect(sendDataError.readSendError()) {
        if (sendDataError.readSendError() != null) {
            // Clearing this stops a later policy update from triggering navigation or a banner
            // refresh for a failed send.
            isDataSent.setDataSent(false)
            context.runOnUiThread {
                Toast.makeText(
                    context, "Не удалось отправить данные. Ошибка: ${sendDataError.readSendError()}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    LaunchedEffect(currentPolicy.readPolicy()) {
        // Leaves the screen only for a send made here that ended in Success, not for a policy that
        // was already successful on entry.
        if (isDataSent.readDataSent() && currentPolicy.readPolicy()?.status == ActionStatus.Success) {
            navigateBack()
        }
    }

    if (showSelectImageDialog.readShowSelectImage()) {
        SelectImageSourceDialog(
            {
                showSelectImageDialog.setShowSelectImage(false)
            },
            {
                selectPictureLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            },
            {
                // Camera permission is checked first; without it the request launcher is used and
                // takePicture runs from its callback.
                if (ActivityCompat.checkSelfPermission(
                        context,
                        android.Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    takePicture()
                } else {
                    cameraPermission.launch(android.Manifest.permission.CAMERA)
                }
            }
        )
    }
    if (showDeleteDMSDialog.readShowDeleteDialog()) {
        ConfirmationDialog(
            title = "Удаление полиса ДМС",
            message = "Вы действительно хотите удалить полис ДМС?",
            onConfirm = {
                deleteDms(
                    model,
                    context,
                    navigateBack,
                    showDeleteDMSDialog,
                    currentUser,
                    currentPolicy
                )
            },
            onDismiss = { showDeleteDMSDialog.setShowDeleteDialog(false) }
        )
    }
    Page(
    ) {
        dmsEditContent(
            headerText,
            currentPolicy,
            showDeleteDMSDialog,
            keyboardController,
            focusManager,
            context, currentUser,
            model,
            companiesRepository,
            selectedCompany,
            readOnly,
            isCompanyInvalid,
            number,
            isNumberInvalid,
            startDate,
            isStartDateInvalid,
            endDate,
            isEndDateInvalid,
            selectedPhoto,
            showSelectImageDialog,
            isSendingData,
            isDataSent
        )
    }
}
/**
 * Thin accessors over State and MutableState values.
 */
private fun State<InsurancePolicy?>.readPolicy() = value

private fun State<UserDataModel?>.readCurrentUser() = value

private fun State<Boolean>.readIsSending() = value

private fun State<String?>.readSendError() = value

private fun State<Boolean>.readDataSent() = value

private fun State<Uri>.readTempUri() = value

private fun State<Boolean>.readShowSelectImage() = value

private fun State<Boolean>.readShowDeleteDialog() = value

private fun MutableState<ImageBitmap?>.setSelectedPhoto(photo: ImageBitmap?) {
    value = photo
}

private fun MutableState<Boolean>.setDataSent(isSent: Boolean) {
    value = isSent
}

private fun MutableState<Boolean>.setShowSelectImage(show: Boolean) {
    value = show
}

private fun MutableState<Boolean>.setShowDeleteDialog(show: Boolean) {
    value = show
}

/**
 * Returns the dispose handle so the flag is reset even if the screen leaves during a send.
 */
private fun appStateEffect(
    appStateViewModel: AppStateViewModel,
    isSendingData: State<Boolean>,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
    if (isSendingData.readIsSending())
        appStateViewModel.isSendingData.value = true
    return disposableEffectScope.onDispose {
        appStateViewModel.isSendingData.value = false
    }
}

private fun deleteDms(
    model: DMSViewModel,
    context: ComponentActivity,
    navigateBack: () -> Unit,
    showDeleteDMSDialog: MutableState<Boolean>,
    currentUser: State<UserDataModel?>,
    currentPolicy: State<InsurancePolicy?>
) {
    // The delete call is made only when both a user and a policy are present.
    currentUser.readCurrentUser()?.let { user ->
        currentPolicy.readPolicy()?.let { model.deleteDmsPolicy(it, user.id) }
    }
    // Navigation and the toast happen only if no policy is current right after the delete call;
    // otherwise the dialog just closes.
    if (currentPolicy.readPolicy() == null) {
        navigateBack()
        context.runOnUiThread {
            Toast.makeText(context, "Полис удален ", Toast.LENGTH_LONG).show()
        }
    }
    showDeleteDMSDialog.setShowDeleteDialog(false)
}
