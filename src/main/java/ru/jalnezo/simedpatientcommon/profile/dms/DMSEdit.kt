/*
 * Builds the Compose screen for adding a DMS insurance policy or viewing one, along with its date
 * input, image-source bottom sheet and photo helpers. DMSEdit gets the activity-scoped view models
 * and the organizations repository, keeps every form field in remembered MutableState holders, and
 * passes those holders to dmsEditContent, photoButtonContent, onSendClick and
 * deleteDmsAndNavigate, which read and write them through small get/set helpers. Saving runs
 * onSendClick, which validates the fields, calls DMSViewModel.sendDMS and sets isDataSent. Effects
 * keyed on the sending flag, the send error and the current policy then refresh the banner, show a
 * toast or navigate back. A photo comes from the visual media picker or from the camera, which
 * writes into a FileProvider URI in the cache directory, and getBitmapFromUri decodes it into an
 * ImageBitmap.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import android.content.Context
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.core.content.FileProvider
import java.io.File
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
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
import androidx.activity.compose.ManagedActivityResultLauncher
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import ru.jalnezo.simedpatientcommon.profile.FormRow
import ru.jalnezo.simedpatientcommon.ui.ExtendedDropdownMenu
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.Header
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextH1

/**
 * Keeps only digits and caps them at eight, the digit count of the dd.mm.yyyy mask in DateInput,
 * so separators are never stored and MaskVisualTransformation only draws them. Example:
 * "12.05.20241" has eleven characters, so the second branch turns "120520241" into "12052024" with
 * take(8). A string of eight or fewer characters can't hold more than eight digits, so the first
 * branch needs no take.
 */
private fun dateInputFilter(text: String): String {
    if (text.length <= 8) {
        return text.filter { it.isDigit() }
    } else return text.filter { it.isDigit() }.take(8)
}

/**
 * Turns a policy date from the model into the digit-only form the date fields store by stripping
 * every non-digit from DateUtils.reformatDate's output, so DateInput's mask can draw it again.
 */
private fun String.formatDate(): String {
    return DateUtils.reformatDate(this).filter { it.isDigit() }
}

/**
 * Creates an empty file in the app cache directory and returns a content URI for it through the
 * FileProvider whose authority is the package name plus ".fileprovider", so the camera app can
 * write the picture there. The default name embeds the current time in milliseconds, and
 * File.createTempFile adds its own random part, so two calls in the same millisecond still get
 * different files.
 */
private fun Context.createTempPictureUri(
    fileName: String = "picture_${System.currentTimeMillis()}",
    fileExtension: String = ".png"
): Uri {
    val tempFile = File.createTempFile(
        fileName, fileExtension, cacheDir
    ).apply {
        createNewFile()
    }

    // getUriForFile throws IllegalArgumentException when the file is outside the paths the
    // provider is set up to share.
    return FileProvider.getUriForFile(
        applicationContext,
        packageName + ".fileprovider",
        tempFile
    )
}

/**
 * Decodes the image behind a content URI into a Compose ImageBitmap. It returns null on any
 * exception, such as a missing file, an unreadable stream or an unsupported format, so callers can
 * put the result straight into the selected-photo state. API 28 and newer use ImageDecoder; older
 * versions use MediaStore.Images.Media.getBitmap.
 */
fun Context.getBitmapFromUri(uri: Uri): ImageBitmap? {
    return try {
        if (Build.VERSION.SDK_INT >= 28) {
            val source = ImageDecoder.createSource(contentResolver, uri)
            ImageDecoder.decodeBitmap(source).asImageBitmap()
        } else {
            MediaStore.Images.Media.getBitmap(contentResolver, uri).asImageBitmap()
        }
    } catch (e: Exception) {
        null
    }
}

/**
 * Wraps TextEdit for an eight-digit date. Each edit goes through dateInputFilter before it reaches
 * the caller, the mask draws the dots, and a numeric keyboard is requested. The format placeholder
 * shows only while the field is enabled, so a read-only policy shows an empty field without the
 * hint.
 */
@Composable
private fun DateInput(
    value: String,
    onValueChange: (String) -> Unit,
    isError: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    imeAction: ImeAction = ImeAction.Default
) {
    val options = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = imeAction)
    // The filtering lambda is remembered per onValueChange instance, so TextEdit gets the same
    // callback object across recompositions until the caller passes a different one.
    TextEdit(
        value = value,
        onValueChange = remember(onValueChange) {
            { it: String -> onValueChange(dateInputFilter(it)) }
        },
        modifier = modifier,
        enabled = enabled,
        isError = isError,
        visualTransformation = MaskVisualTransformation("##.##.####"),
        placeholder = if (enabled) {
            @Composable { Text("дд.мм.гггг") }
        } else null,
        keyboardOptions = options
    )
}

// Bottom sheet that offers the choice between picking a photo from the
// gallery and taking a new one.
@Composable
fun SelectImageSourceDialog(
    onDismiss: () -> Unit,
    onSelectImage: () -> Unit,
    onTakePhoto: () -> Unit
) {
    // With partial expansion skipped, the sheet opens fully expanded instead of stopping at a
    // half-height state.
    val skipPartiallyExpanded = true
    val bottomSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = skipPartiallyExpanded
    )
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = bottomSheetState,
        containerColor = colorResource(id = R.color.colorWhite)
    ) {
        Column(modifier = Modifier.padding(horizontal = 15.dp)) {
            TextH3(text = "\u041f\u0440\u0438\u043a\u0440\u0435\u043f\u0438\u0442\u044c \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u044e", Modifier.padding(bottom = 15.dp))

            Row(modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The sheet is dismissed before the picker is launched, so DMSEdit's
                    // showSelectImageDialog flag is already false when the picker takes over the
                    // screen; the camera row below does the same.
                    onDismiss()
                    onSelectImage()
                }
                .padding(vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(15.dp)) {
                Icon(painter = painterResource(R.drawable.ic_menu_gallery), contentDescription = null)
                PrimaryText(text = "\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0444\u043e\u0442\u043e")
            }
            Row(modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    onDismiss()
                    onTakePhoto()
                }
                .padding(vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(15.dp)) {
                Icon(painter = painterResource(R.drawable.ic_menu_camera), contentDescription = null)
                PrimaryText(text = "\u0421\u0434\u0435\u043b\u0430\u0442\u044c \u0444\u043e\u0442\u043e")
            }
        }

        // The extra bottom space depends on the API level: 15dp above Android 10 (Q) and 40dp on Q
        // and below. The next spacer then adds the navigation bar inset.
        Spacer(modifier = Modifier.height(if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) 15.dp else 40.dp))
        Spacer(modifier = Modifier.navigationBarsPadding())
    }

}

// Screen for adding a new DMS policy or viewing an existing one.
@Composable
fun DMSEdit(navigateBack: () -> Unit) {
    // The activity is cast to ComponentActivity and used as the store owner for every viewModel
    // call below. These view models therefore belong to the activity: other screens of the same
    // activity share them, and they outlive this screen.
    val context = LocalActivity.current as ComponentActivity
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val companiesRepository = remember {
        InsuranceOrganizationsRepository.getInstance(context)
    }
    val model = viewModel<DMSViewModel>(viewModelStoreOwner = context)
    val userModel = viewModel<UserDataViewModel>(viewModelStoreOwner = context)
    val dmsBannerModel = viewModel<BannersViewModel>(viewModelStoreOwner = context)
    val appStateViewModel = viewModel<AppStateViewModel>(viewModelStoreOwner = context)

    val currentPolicy = model.currentPolicy.collectAsState()
    val currentUser = userModel.currentUser.collectAsState()

    // The field states are seeded once from the policy present at first composition. Because
    // remember has no key, a policy that arrives or changes later doesn't overwrite what the
    // fields hold.
    val selectedCompany = remember {
        mutableStateOf<InsuranceOrganization?>(currentPolicy.readPolicy()?.company)
    }
    val number = remember {
        mutableStateOf<String>(currentPolicy.readPolicy()?.number ?: "")
    }
    // Dates are kept as bare digits, for example "01022024" for 01.02.2024, the same form
    // DateInput produces while typing.
    val startDate = remember {
        mutableStateOf<String>(
            currentPolicy.readPolicy()?.dateStart?.formatDate() ?: ""
        )
    }
    val endDate = remember {
        mutableStateOf<String>(
            currentPolicy.readPolicy()?.dateEnd?.formatDate() ?: ""
        )
    }
    // Only onSendClick sets these validation flags; each one is cleared as soon as its field is
    // edited or, for the company, a new one is picked.
    val isNumberInvalid = remember { mutableStateOf(false) }
    val isStartDateInvalid = remember { mutableStateOf(false) }
    val isEndDateInvalid = remember { mutableStateOf(false) }
    val isCompanyInvalid = remember { mutableStateOf(false) }

    val showSelectImageDialog = remember { mutableStateOf(false) }
    val selectedPhoto = remember { mutableStateOf<ImageBitmap?>(null) }
    // Holds the URI the camera writes into, from launchCamera until the TakePicture result; it
    // stays Uri.EMPTY until the first capture.
    val tempPhotoUri = remember { mutableStateOf(Uri.EMPTY) }

    val isSendingData = model.isSendingData.collectAsState()
    val sendDataError = model.sendDataError.collectAsState()
    // Marks that a send was started from this screen. The effects below use it to tell their own
    // send apart from a policy state that was already there when the screen opened.
    val isDataSent = remember { mutableStateOf(false) }

    // Computed once, so a screen opened without a policy keeps the add title even after a policy
    // appears.
    val headerText = remember {
        if (currentPolicy.readPolicy() == null) "Добавление полиса ДМС" else "Полис ДМС"
    }
    // Fields lock when the policy has any status or while a send is running. The keys are the
    // policy and the sending flag, so a new state is built whenever either changes. For example,
    // status null and not sending gives false; once the view model sets isSendingData to true, the
    // form locks.
    val readOnly = remember(currentPolicy.readPolicy(), isSendingData.readIsSending()) {
        mutableStateOf(currentPolicy.readPolicy()?.status != null || isSendingData.readIsSending())
    }

    val showDeleteDMSDialog = remember { mutableStateOf(false) }
    // The picker returns null when the user backs out, and then the current photo is kept.
    val selectPictureLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            // A failed decode stores null here, which drops any photo chosen earlier and brings
            // back the plus icon.
            setSelectedPhoto(selectedPhoto, context.getBitmapFromUri(uri))
        }
    }
    // TakePicture reports only success or failure, so the image is read back from tempPhotoUri,
    // which launchCamera set just before launching.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            setSelectedPhoto(selectedPhoto, context.getBitmapFromUri(tempPhotoUri.readTempUri()))
        }
    }

    // Remembered without keys, so it keeps the launcher and URI holder from the first composition;
    // both are remembered objects themselves.
    val takePicture = remember { { launchCamera(context, cameraLauncher, tempPhotoUri) } }

    // Asked only when the camera permission is missing. On grant, the capture starts at once; on
    // denial, nothing happens.
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { success ->
        if (success) {
            takePicture()
        }
    }
    // Enabled only while sending: back presses are consumed and answered with a toast, so the
    // screen can't be left in the middle of a send.
    BackHandler(isSendingData.readIsSending()) {
        context.runOnUiThread {
            Toast.makeText(context, "Дождитесь отправки полиса", Toast.LENGTH_LONG).show()

        }
    }
    // Loads the company list once per entry into composition; the dropdown reads the companies,
    // the error and the loading state from the repository.
    LaunchedEffect(key1 = Unit) {
        companiesRepository.fetch()
    }

    // Runs each time the sending flag changes. The banner is refreshed only when a send started
    // here has finished (isDataSent true, sending false), the main user is active and a current
    // user is present.
    LaunchedEffect(isSendingData.readIsSending()) {
        if (isDataSent.readDataSent() && !isSendingData.readIsSending() && userModel.isMainUserActive()) {
            currentUser.readCurrentUser()?.let { dmsBannerModel.updateBannerVisibility(it) }

        }
    }
    // Locks the navigation menu while sending; onDispose unlocks it when the flag changes or the
    // screen leaves composition.
    DisposableEffect(key1 = isSendingData.readIsSending()) {
        lockNavigation(appStateViewModel, isSendingData)
    }

    // Runs when the error value changes. A non-null error clears isDataSent, so the other effects
    // don't treat the failed send as done, and shows the message in a toast. The same error string
    // arriving again doesn't rerun this, because the key hasn't changed.
    LaunchedEffect(sendDataError.readSendError()) {
        if (sendDataError.readSendError() != null) {
            isDataSent.setDataSent(false)
            context.runOnUiThread {
                Toast.makeText(
                    context, "Не удалось отправить данные. Ошибка: ${sendDataError.readSendError()}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    // Leaves the screen only when a policy update shows Success after a send from this screen.
    // Opening an already successful policy doesn't navigate, because isDataSent starts false.
    LaunchedEffect(currentPolicy.readPolicy()) {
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
                // If the camera permission is already granted, the camera starts directly;
                // otherwise the permission request runs first and its callback starts the camera
                // on grant.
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
            onAccept = {
                deleteDmsAndNavigate(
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
        // The state holders themselves are passed, not their values, so the form and its handlers
        // read current values when they run and write back into the states owned here.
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
 * Readers of State.value; reading through them inside a composable still subscribes that
 * composable to the state, the same as reading value directly.
 */
private fun State<InsurancePolicy?>.readPolicy() = value

private fun State<UserDataModel?>.readCurrentUser() = value

private fun State<Boolean>.readIsSending() = value

private fun State<String?>.readSendError() = value

private fun State<Boolean>.readDataSent() = value

private fun State<Uri>.readTempUri() = value

private fun State<Boolean>.readShowSelectImage() = value

private fun State<Boolean>.readShowDeleteDialog() = value

/**
 * Writes go straight to MutableState.value, which schedules recomposition for every reader of that
 * state.
 */
private fun MutableState<Boolean>.setDataSent(isSent: Boolean) {
    value = isSent
}

private fun MutableState<Boolean>.setShowSelectImage(show: Boolean) {
    value = show
}

private fun MutableState<Boolean>.setShowDeleteDialog(show: Boolean) {
    value = show
}

// Accessors for the state held by the DMS edit screen.

private fun getCurrentPolicy(currentPolicyDelegate: State<InsurancePolicy?>): InsurancePolicy? {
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

private fun getIsNumberInvalid(isNumberInvalidDelegate: MutableState<Boolean>): Boolean {
    return isNumberInvalidDelegate.value
}

private fun setIsNumberInvalid(isNumberInvalidDelegate: MutableState<Boolean>, value: Boolean) {
    isNumberInvalidDelegate.value = value
}

private fun getIsStartDateInvalid(isStartDateInvalidDelegate: MutableState<Boolean>): Boolean {
    return isStartDateInvalidDelegate.value
}

private fun setIsStartDateInvalid(isStartDateInvalidDelegate: MutableState<Boolean>, value: Boolean) {
    isStartDateInvalidDelegate.value = value
}

private fun getIsEndDateInvalid(isEndDateInvalidDelegate: MutableState<Boolean>): Boolean {
    return isEndDateInvalidDelegate.value
}

private fun setIsEndDateInvalid(isEndDateInvalidDelegate: MutableState<Boolean>, value: Boolean) {
    isEndDateInvalidDelegate.value = value
}

private fun getIsCompanyInvalid(isCompanyInvalidDelegate: MutableState<Boolean>): Boolean {
    return isCompanyInvalidDelegate.value
}

private fun setIsCompanyInvalid(isCompanyInvalidDelegate: MutableState<Boolean>, value: Boolean) {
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

private fun setIsDataSent(isDataSentDelegate: MutableState<Boolean>, value: Boolean) {
    isDataSentDelegate.value = value
}

private fun getReadOnly(readOnlyDelegate: MutableState<Boolean>): Boolean {
    return readOnlyDelegate.value
}

private fun getShowDeleteDMSDialog(showDeleteDMSDialogDelegate: MutableState<Boolean>): Boolean {
    return showDeleteDMSDialogDelegate.value
}

private fun setShowDeleteDMSDialog(showDeleteDMSDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showDeleteDMSDialogDelegate.value = value
}

/**
 * Each capture gets a new cache file. The URI is stored before the launch so the TakePicture
 * callback in DMSEdit reads back the same URI the camera was given.
 */
private fun launchCamera(
    context: ComponentActivity,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    tempPhotoUriDelegate: MutableState<Uri>
) {
    setTempPhotoUri(tempPhotoUriDelegate, context.createTempPictureUri())
    cameraLauncher.launch(getTempPhotoUri(tempPhotoUriDelegate))
}

// Locks the navigation menu while the policy is being sent.
private fun DisposableEffectScope.lockNavigation(
    appStateViewModel: AppStateViewModel,
    isSendingDataDelegate: State<Boolean>
): DisposableEffectResult {
    // The lock is applied only when sending is true, but onDispose always unlocks. When the flag
    // goes from true to false, the old effect is disposed and unlocks, and the new run adds no
    // lock.
    if (isSendingData(isSendingDataDelegate)) {
        appStateViewModel.lockNavMenu(true,
            "Дождитесь отправки полиса")
    }
    return onDispose {
        appStateViewModel.lockNavMenu(false)
    }
}

/**
 * Closes the confirmation first, then calls DMSViewModel.deleteDMS with the patient id and the
 * policy's actionGuid, and acts on the Boolean it returns. False keeps the screen and shows a
 * failure toast; true navigates back and then shows a confirmation toast. Without a current user
 * the id is 0, and without a policy the guid passed is null.
 */
private fun deleteDmsAndNavigate(
    model: DMSViewModel,
    context: ComponentActivity,
    navigateBack: () -> Unit,
    showDeleteDMSDialogDelegate: MutableState<Boolean>,
    currentUserDelegate: State<UserDataModel?>,
    currentPolicyDelegate: State<InsurancePolicy?>
) {
    setShowDeleteDMSDialog(showDeleteDMSDialogDelegate, false)
    val userId = getCurrentUser(currentUserDelegate)?.PatientId ?: 0
    val success = model.deleteDMS(userId, getCurrentPolicy(currentPolicyDelegate)?.actionGuid)
    if (!success) {
        context.runOnUiThread {
            Toast.makeText(
                context,
                "Не удалось удалить полис",
                Toast.LENGTH_LONG
            ).show()
        }
    } else {
        navigateBack.invoke()
        // The toast is built from the activity context, so it still shows after navigateBack has
        // removed this screen.
        context.runOnUiThread {
            Toast.makeText(context, "Полис удален ", Toast.LENGTH_LONG).show()
        }
    }
}

// Button that adds a photo when none is selected and removes the selected one otherwise
@Composable
private fun photoButtonContent(keyboardController: SoftwareKeyboardController?, focusManager: FocusManager, readOnly: MutableState<Boolean>, selectedPhoto: MutableState<ImageBitmap?>, showSelectImageDialog: MutableState<Boolean>) {
    IconButton(
        onClick = {
            onPhotoButtonClick(keyboardController, focusManager, selectedPhoto, showSelectImageDialog)
        },
        enabled = !getReadOnly(readOnly),
        colors = IconButtonDefaults.iconButtonColors(
            contentColor = colorResource(R.color.colorPrimary),
            disabledContentColor = Color.LightGray
        )
    ) {
        Icon(
            painter = painterResource(if (getSelectedPhoto(selectedPhoto) == null) R.drawable.ic_plus else R.drawable.ic_delete),
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
    }
}

/**
 * Toggles between opening the image-source sheet and clearing the chosen photo, then hides the
 * keyboard. clearFocus(true) forces focus off even a field that would otherwise keep it.
 */
private fun onPhotoButtonClick(keyboardController: SoftwareKeyboardController?, focusManager: FocusManager, selectedPhoto: MutableState<ImageBitmap?>, showSelectImageDialog: MutableState<Boolean>) {
    if (getSelectedPhoto(selectedPhoto) == null) {
        setShowSelectImageDialog(showSelectImageDialog,true)
    } else {
        setSelectedPhoto(selectedPhoto, null)
    }
    keyboardController?.hide()
    focusManager.clearFocus(true)
}

// Validates the form and sends the DMS data, or shows an error toast
private fun onSendClick(keyboardController: SoftwareKeyboardController?, focusManager: FocusManager,
                 context: ComponentActivity, selectedCompany: MutableState<InsuranceOrganization?>,
                 isCompanyInvalid: MutableState<Boolean>, selectedPhoto: MutableState<ImageBitmap?>,
                 number: MutableState<String>, isNumberInvalid: MutableState<Boolean>,
                 startDate: MutableState<String>, isStartDateInvalid: MutableState<Boolean>,
                 endDate: MutableState<String>, isEndDateInvalid: MutableState<Boolean>,
                 currentUser: State<UserDataModel?>, model: DMSViewModel, isDataSent: MutableState<Boolean>
) {
    keyboardController?.hide()
    focusManager.clearFocus(true)

    // Every attempt recomputes each flag. The number counts as missing only when there is also no
    // photo, so a blank number with an attached photo passes: number "" with a photo set gives
    // false.
    setIsCompanyInvalid(isCompanyInvalid, getSelectedCompany(selectedCompany) == null)
    setIsNumberInvalid(isNumberInvalid, (getSelectedPhoto(selectedPhoto) == null) && (getNumber(number).isBlank()))


    // Blank dates are optional: they stay null, their flag is left unchanged, and sendDMS gets
    // null for them. A filled date goes to DateUtils.validateDate with target pattern yyyy-MM-dd;
    // the third argument is false for the start date and true for the end date. A null result
    // marks the field invalid.
    var _startDate: String? = null
    if (getStartDate(startDate).isNotBlank()) {
        _startDate = DateUtils.validateDate(getStartDate(startDate), "yyyy-MM-dd", false)
        setIsStartDateInvalid(isStartDateInvalid, _startDate == null)
    }

    var _endDate: String? = null
    if (getEndDate(endDate).isNotBlank()) {
        _endDate = DateUtils.validateDate(getEndDate(endDate), "yyyy-MM-dd", true)
        setIsEndDateInvalid(isEndDateInvalid, _endDate == null)
    }


    // Sends only when all four flags are clear. If there is no current user, the send is skipped
    // without a message and isDataSent stays false. The company can't be null here because its
    // flag was computed from the same state just above, so the !! holds.
    if (!getIsCompanyInvalid(isCompanyInvalid) &&
        !getIsNumberInvalid(isNumberInvalid) &&
        !getIsStartDateInvalid(isStartDateInvalid) &&
        !getIsEndDateInvalid(isEndDateInvalid)
    ) {
        getCurrentUser(currentUser)?.let {
            model.sendDMS(
                it,
                getSelectedCompany(selectedCompany)!!,
                getNumber(number),
                _startDate,
                _endDate,
                getSelectedPhoto(selectedPhoto)
            )
            // Set right after sendDMS, so the effects in DMSEdit treat the following changes of
            // the sending flag and the policy as results of this send.
            setIsDataSent(isDataSent,true)
        }

    } else {
        // Any one invalid field leads here; the offending fields are already marked through their
        // flags and drawn with the error style.
        context.runOnUiThread { Toast.makeText(context, "Проверьте корректность введенных данных", Toast.LENGTH_LONG).show() }
    }
}

/**
 * Form of the DMS screen: header with the delete button, status texts, company, number, dates,
 * photo and the send button. All state is owned by DMSEdit.
 */
@Composable
private fun ColumnScope.dmsEditContent(
    headerText: String,
    currentPolicy: State<InsurancePolicy?>,
    showDeleteDMSDialog: MutableState<Boolean>,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    context: ComponentActivity,
    currentUser: State<UserDataModel?>,
    model: DMSViewModel,
    companiesRepository: InsuranceOrganizationsRepository,
    selectedCompany: MutableState<InsuranceOrganization?>,
    readOnly: MutableState<Boolean>,
    isCompanyInvalid: MutableState<Boolean>,
    number: MutableState<String>,
    isNumberInvalid: MutableState<Boolean>,
    startDate: MutableState<String>,
    isStartDateInvalid: MutableState<Boolean>,
    endDate: MutableState<String>,
    isEndDateInvalid: MutableState<Boolean>,
    selectedPhoto: MutableState<ImageBitmap?>,
    showSelectImageDialog: MutableState<Boolean>,
    isSendingData: State<Boolean>,
    isDataSent: MutableState<Boolean>
) {
    // policy and isReadOnly are read once per composition of the form, so every row below works
    // from the same snapshot.
    val policy = getCurrentPolicy(currentPolicy)
    val isReadOnly = getReadOnly(readOnly)
    Header {
        TextH1(
            headerText,
            Modifier.weight(0.9f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Кнопка удаления полиса. Отображается только при ошибке обработки полиса
        if (policy?.hasError() == true) {
            IconButton(
                onClick = { setShowDeleteDMSDialog(showDeleteDMSDialog, true) },
                content = ComposableSingletonsDMSEditKt.deleteIcon
            )
        }
    }
    Column(
        modifier = Modifier.padding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The status text shows only while the policy is Sent; the same status also puts the
        // loading overlay over the fields below.
        AnimatedVisibility(
            visible = policy?.status == ActionStatus.Sent,
            content = ComposableSingletonsDMSEditKt.policySentText
        )
        // Shown for any error text, or on InternalError even without text. The rejection prefix
        // is added only for Error.
        AnimatedVisibility(visible = policy?.error != null || policy?.status == ActionStatus.InternalError) {
            // Example: status Error with error "X" gives the rejection line followed by "X".
            // InternalError with no error gives only the unknown-error string from resources.
            PrimaryTextError(
                text = (if (policy?.status == ActionStatus.Error) "Запрос на передачу данных полиса ДМС отклонен медицинским центром.\n" else "") +
                        (policy?.error ?: stringResource(R.string.unknown_error)),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        }
        // The union of the two conditions above.
        if (policy?.status == ActionStatus.Sent || policy?.error != null || policy?.status == ActionStatus.InternalError) {
            HorizontalDivider()
        }
    }

    // The box takes the remaining height, so FullScreenLoadingIndicator, composed after the
    // column, covers the fields and the button.
    Box(modifier = Modifier.weight(1f)) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Column {
                TextH3(text = "Страховая компания")
                // Picking a company clears its error mark until the next send attempt.
                ExtendedDropdownMenu(
                    companiesRepository.companies,
                    companiesRepository.error,
                    companiesRepository.isLoading,
                    getSelectedCompany(selectedCompany)?.name,
                    getName = { it.name },
                    onSelect = {
                        setSelectedCompany(selectedCompany, it)
                        setIsCompanyInvalid(isCompanyInvalid, false)
                    },
                    modifier = Modifier
                        .padding(top = 7.dp)
                        .height(32.dp),
                    placeholder = "Выберите страховую компанию",
                    isError = getIsCompanyInvalid(isCompanyInvalid),
                    enabled = !isReadOnly,
                    noDataMessage = "Нет доступных страховых компаний",
                    errorMessage = "Не удалось загрузить список компаний",
                    disabledBackgroundColor = Color.LightGray,
                    repositoryMode = true,
                )
            }

            FormRow {
                Text("Номер", modifier = Modifier.weight(0.4f))
                // Only letters and digits are kept, so typed or pasted spaces and dashes are
                // dropped: "AB 12-34" becomes "AB1234". Any edit also clears the number error.
                TextEdit(
                    value = getNumber(number),
                    onValueChange = {
                        setNumber(number, it.filter { character -> character.isLetterOrDigit() })
                        setIsNumberInvalid(isNumberInvalid, false)
                    },
                    modifier = Modifier.weight(0.6f),
                    isError = getIsNumberInvalid(isNumberInvalid),
                    enabled = !isReadOnly,
                    placeholder = if (!isReadOnly) ComposableSingletonsDMSEditKt.numberPlaceholder else null,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                )
            }
            FormRow {
                Text("Дата начала", modifier = Modifier.weight(0.4f))
                // DateInput has already filtered the text to at most eight digits, so this state
                // gets values like "01022024"; editing clears the start-date error until the next
                // send.
                DateInput(
                    value = getStartDate(startDate),
                    onValueChange = {
                        setStartDate(startDate, it)
                        setIsStartDateInvalid(isStartDateInvalid, false)
                    },
                    modifier = Modifier.weight(0.6f),
                    isError = getIsStartDateInvalid(isStartDateInvalid),
                    enabled = !isReadOnly,
                    imeAction = ImeAction.Next,
                )
            }
            FormRow {
                Text("Дата окончания", modifier = Modifier.weight(0.4f))
                // Done is the IME action because this is the last text field on the form; editing
                // clears the end-date error.
                DateInput(
                    value = getEndDate(endDate),
                    onValueChange = {
                        setEndDate(endDate, it)
                        setIsEndDateInvalid(isEndDateInvalid, false)
                    },
                    modifier = Modifier.weight(0.6f),
                    isError = getIsEndDateInvalid(isEndDateInvalid),
                    enabled = !isReadOnly,
                    imeAction = ImeAction.Done,
                )
            }

            // The photo can be attached only to a new policy. Its weight pushes the send button
            // to the bottom.
            if (policy?.status == null) {
                // The weight makes this section fill the space between the date rows and the send
                // button, so the photo area grows with the screen.
                Column(modifier = Modifier.weight(1f)) {
                    HorizontalDivider()
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        TextH3(
                            text = "Прикрепить фотографию полиса",
                            modifier = Modifier
                                .weight(0.9f)
                                .padding(end = 7.dp)
                        )
                        photoButtonContent(keyboardController, focusManager, readOnly, selectedPhoto, showSelectImageDialog)
                    }
                    ComposableSingletonsDMSEditKt.policyPhoto(getSelectedPhoto(selectedPhoto))
                }
            } else {
                // A policy that has a status has no photo section, so an empty spacer takes the
                // same weight and keeps the button at the bottom.
                Spacer(modifier = Modifier.weight(1f))
            }

            // isLoading follows the view model's sending flag directly, while enabled comes from
            // readOnly, which is also true while sending, so a second tap can't start another
            // send.
            PrimaryButton(
                text = "Сохранить",
                modifier = Modifier.fillMaxWidth(),
                isLoading = isSendingData.value,
                enabled = !isReadOnly,
                onClick = {
                    onSendClick(
                        keyboardController, focusManager, context,
                        selectedCompany, isCompanyInvalid, selectedPhoto,
                        number, isNumberInvalid,
                        startDate, isStartDateInvalid,
                        endDate, isEndDateInvalid,
                        currentUser, model, isDataSent
                    )
                }
            )
        }

        // While the policy is Sent, the indicator covers the whole form.
        if (policy?.status == ActionStatus.Sent) {
            FullScreenLoadingIndicator()
        }
    }
}
