/*
 * Shows the detail card for one reception record in Jetpack Compose. The card covers date and
 * branch, the doctor or document name, totals and payment state, and the online-reception,
 * signed-document, cancellation, questionnaire, preparation, medical-record and review blocks. The
 * outer ReceptionRecordInfoPage reads per-organization settings and the worker, binds the
 * activity-scoped view models to the current user and reception, and hosts the two cancellation
 * dialogs. It then hands layout to the second overload, sharing dialog and progress flags as
 * MutableState parameters. Cancel clicks go through onCancelRecordClick, either to a deny dialog
 * or to the confirm dialog, whose accept runs cancelReception. Reviews go from RatingBar and the
 * text field through onSendReview to onReviewSent, which writes the review into the record,
 * refreshes the records and navigates back.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.IconButton
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.CancelRecordConfirmDialog
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.DenyCancelDialogMode
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.DenyCancelRecordDialog
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.core.repository.ServiceRepository
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.utils.IntentUtils
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData
import ru.jalnezo.simedpatientcommon.core.entities.Questionary
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.twotone.Star
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import java.util.Locale
import ru.jalnezo.simedpatientcommon.core.constants.PaymentState
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.PaymentButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.Review
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper

/**
 * Bold 14sp text in the default black text colour, used for labels, totals and service prices on
 * the card.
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
 * Plain 14sp text. With singleLine it is cut to one line with an ellipsis; otherwise it may take
 * any number of lines and overflow is clipped.
 */
@Composable
private fun TextInfo(
    text: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    color: Color = colorResource(R.color.colorBlackText)
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 14.sp,
        overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
        maxLines = if (!singleLine) Int.MAX_VALUE else 1,
    )
}

/**
 * Draws maxRating stars in a row, star i (counting from 1) filled when i <= rating, so a rating of
 * 3.5 fills stars 1 to 3. When enabled, a click reports the star's index. Clicking star 1 while
 * the rating is exactly 1 reports -1 instead, which empties every star. On this page that also
 * disables the Send button, because it needs a rating above 0.
 */
@Composable
fun RatingBar(
    rating: Float,
    maxRating: Int = 5,
    enabled: Boolean = false,
    onRatingChanged: (Float) -> Unit = {}
) {
    // Stars are small, so the minimum touch target size is switched off
    CompositionLocalProvider(
        LocalMinimumInteractiveComponentSize provides Dp.Unspecified
    ) {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            content = remember<LazyListScope.() -> Unit>(maxRating, onRatingChanged, enabled, rating) {
                {
                    // Items run from 1 to maxRating inclusive, so comparisons with rating are
                    // 1-based; a maxRating of 0 draws no stars.
                    items((1..maxRating).toList()) { ratingItIs ->
                        Icon(
                            imageVector = if (ratingItIs <= rating) ImageVector.vectorResource(R.drawable.star) else Icons.Default.StarBorder,
                            contentDescription = "Рейтинг",
                            tint = if (ratingItIs <= rating) SimpleYellow else GrayInput,
                            modifier = Modifier
                                .requiredSize(20.dp)
                                .clickableWithoutRipple {
                                    // A disabled bar still draws the stars but ignores clicks, and
                                    // no ripple is shown in either case.
                                    if (!enabled) return@clickableWithoutRipple
                                    // Second click on the first star clears the rating to -1; any
                                    // other click sets the rating to that star's number, e.g.
                                    // clicking star 4 reports 4f.
                                    onRatingChanged(
                                        if (ratingItIs == 1 && rating == 1f) -1f
                                        else ratingItIs.toFloat()
                                    )
                                }
                        )
                    }
                }
            }
        )
    }
}

/**
 * Read-only star row. The repeat index is 0-based, so a star is filled when index < rating: rating
 * 3 fills indexes 0..2, and rating 2.5 also fills indexes 0..2 because 2 < 2.5.
 */
@Composable
fun SmallRatingBar(
    rating: Float,
    maxRating: Int = 5
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        repeat(maxRating) {
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colorResource(if (it < rating) R.color.colorPrimary else R.color.colorLine)
            )
        }
    }
}

/**
 * Stateful entry point: gathers settings, worker data and activity-scoped view model state for the
 * record, runs the effects that feed the model, shows the cancellation dialogs and then draws the
 * card through the second overload.
 */
@Composable
fun ReceptionRecordInfoPage(
    receptionType: ReceptionRecordType,
    receptionRecord: ReceptionRecord,
    navigateToDocumentView: () -> Unit,
    navigateToEMR: () -> Unit,
    navigateBack: () -> Unit,
    onPaymentClick: () -> Unit,
    onUpdateRecords: () -> Unit,
    onInstallAppForOnlineReception: () -> Unit
) {
    // The cast throws if the composition is not hosted in a ComponentActivity; that activity is
    // also the view model store owner and the context for calls and intents below.
    val context = LocalActivity.current as ComponentActivity
    // View models are scoped to the activity so they are shared with the other screens
    val receptionRecordManagementViewModel: ReceptionRecordManagementViewModel =
        viewModel(viewModelStoreOwner = context)
    val userDataViewModel: UserDataViewModel = viewModel(viewModelStoreOwner = context)
    val userConsentViewModel: UserConsentViewModel = viewModel(viewModelStoreOwner = context)
    val documentViewModel: DocumentViewModel = viewModel(viewModelStoreOwner = context)
    val EMRViewModel: EMRViewModel = viewModel(viewModelStoreOwner = context)

    // The default clinic supplies the phone list and the Telegram handle for the deny dialog and
    // is passed to the confirm dialog.
    val clinic = ClinicRepository.getInstance(context).defaultClinic.collectAsState()
    val serviceRepository = remember { ServiceRepository(context) }
    val services = serviceRepository.service.collectAsState()
    // Filled by the services effect below with catalogue entries that carry preparation
    // instructions; passed to the card's preparation block.
    val servicesWithPrepare = remember { mutableStateListOf<ServiceModel>() }
    val receptionDocsStatus = receptionRecordManagementViewModel.receptionDocsStatus.collectAsState()

    // отмена записи
    val cancelDenyDialogMode: MutableState<DenyCancelDialogMode?> = remember {
        mutableStateOf(null)
    }
    // Open flag for the cancel confirmation dialog; set by onCancelRecordClick and cleared by
    // cancelReception or dismiss.
    var isCancelConfirmDialogOpen = remember {
        mutableStateOf(false)
    }
    // True from the moment a cancel request is sent; the card disables its cancel button while it
    // is set, and the effect below clears it only when the model reports failure.
    val isCancelSuccessInProgress = remember {
        mutableStateOf(false)
    }
    val isCancelSuccess = receptionRecordManagementViewModel.isCancelRequestSuccess.collectAsState()

    // подписан ли договор
    val isContractSigned = userDataViewModel.activeUserIsContractSigned.collectAsState()

    val userInfo = userDataViewModel.activeUser.collectAsState()

    // выгрузка документов
    val isDocumentsUploading = documentViewModel.isSaving.collectAsState()

    val isQuestionnairesLoading = receptionRecordManagementViewModel.isQuestionnairesLoading.collectAsState()
    val questionariesList = receptionRecordManagementViewModel.questionnaires.collectAsState()
    val completedForms = receptionRecordManagementViewModel.completedForms.collectAsState()
    val errorStringId = receptionRecordManagementViewModel.questionnairesError.collectAsState()

    // отзыв
    val ratingState = remember { mutableFloatStateOf(0f) }
    val reviewState = remember { mutableStateOf("") }

    // данные приёма
    val isPartiallyPaid = receptionRecord.getPartiallyPaid()
    val date = receptionRecord.dateString
    val isCancelled = receptionRecord.isCancelled()
    val hasReview = receptionRecord.hasReview()
    // The worker is looked up once per workerId. Any exception yields null, in which case the
    // worker deny check in onCancelRecordClick does not apply and the deny dialog gets no worker
    // name.
    val employee = remember(receptionRecord.workerId) {
        try {
            ApplicationDataManager.getInstance(
                context
            ).database.getWorker(receptionRecord.workerId)
        } catch (_: Exception) {
            null
        }
    }
    // Настройки
    val useSigning = remember {
        SettingsManager.getBooleanOption(
            context,
            receptionRecord.medorgId,
            SettingType.UseEDocumentSigning
        )
    }

    val useMedicalRecord = remember {
        SettingsManager.getBooleanOption(
            context,
            receptionRecord.medorgId,
            SettingType.UseMedicalRecords,
            true
        )
    }

    val useQuestionary = remember {
        SettingsManager.getBooleanOption(
            context,
            receptionRecord.medorgId,
            SettingType.UseQuestionary,
            false
        )
    }

    // A limit of 0, the default, turns off the time check in onCancelRecordClick; a positive value
    // is the minimum number of hours before the reception for a cancel to be allowed.
    val cancelRecordHourLimit = remember {
        SettingsManager.getIntOption(
            context,
            receptionRecord.medorgId,
            SettingType.DenyCancelReceptionRecordHourCount,
            0
        )
    }

    val useExternalReviewSource = remember {
        SettingsManager.getBooleanOption(
            context,
            receptionRecord.medorgId,
            SettingType.UseExternalReviewSource,
            false
        )
    }

    // Back clears the model's current reception before leaving, so a later page starts without
    // this record selected.
    BackHandler(onBack = {
        receptionRecordManagementViewModel.resetCurrentReception()
        navigateBack()
    })

    // Only an explicit false from the model re-enables cancelling; true or null leave the
    // in-progress flag as it is.
    LaunchedEffect(isCancelSuccess.value) {
        if (isCancelSuccess.value == false) {
            isCancelSuccessInProgress.value = false
        }
    }
    // Rebuilt each time the service catalogue changes. Each record service is matched by id, and
    // the entry is kept if it has a preparation message. With record services 5 and 9, where only
    // catalogue entry 5 has a message, the list holds entry 5. A service id listed twice in the
    // record is added twice.
    LaunchedEffect(services.value) {
        servicesWithPrepare.clear()
        // A record with null services leaves the list empty after the clear.
        receptionRecord.services?.forEach { service ->
            val serverInfo: ServiceModel? =
                services.value.firstOrNull { it?.id == service.servId }
            if (serverInfo?.message_to_prepare != null) servicesWithPrepare.add(
                serverInfo
            )
        }
    }

    // The model needs the user for questionnaires, reviews and cancelling.
    LaunchedEffect(userInfo.value) {
        // The model receives the user only once one is known; a null active user is skipped until
        // the flow emits a real one.
        userInfo.value?.let { receptionRecordManagementViewModel.setCurrentUser(it) }
    }

    // Keyed on Unit, so it runs once when the page enters composition and selects this record's
    // reception by its internet entry GUID in the model.
    LaunchedEffect(Unit) {
        receptionRecordManagementViewModel.setCurrentReception(receptionRecord.internetEntryGUID)
    }

    // The deny dialog is shown while a mode is set, and dismissing resets the mode to null.
    // onOpenTelegram is null when the clinic has no non-blank Telegram handle, so the dialog gets
    // no Telegram action in that case.
    cancelDenyDialogMode.value?.let {
        DenyCancelRecordDialog(
            mode = it,
            minHours = cancelRecordHourLimit,
            workerFIO = employee?.FIO(),
            onDismiss = { cancelDenyDialogMode.value = null },
            onPhoneCall = {
                callClinic(receptionRecord, context, receptionRecordManagementViewModel, clinic)
            },
            onOpenTelegram = clinic.value?.telegram?.takeIf { it.isNotBlank() }?.let { telegram ->
                {
                    // The handle is read again at click time, so the clinic's current value is
                    // used rather than the one seen when the dialog was composed.
                    val tg = clinic.value?.telegram
                    if (tg != null) {
                        IntentUtils.openTelegram(
                            context,
                            tg
                        )
                    }
                }
            }
        )
    }

    // Accepting runs cancelReception, which closes this dialog and starts the cancel; dismissing
    // only closes it.
    if (isCancelConfirmDialogOpen.value) {
        CancelRecordConfirmDialog(
            clinic = clinic.value,
            isPaid = receptionRecord.paymentStatus,
            onAccept = {
                cancelReception(receptionRecordManagementViewModel, isCancelConfirmDialogOpen, isCancelSuccessInProgress)
            },
            onDismiss = {
                isCancelConfirmDialogOpen.value = false
            }
        )
    }

    // The three MutableStates passed here are the same objects the dialogs above read, so the
    // card's cancel button can open them and show the in-progress state.
    ReceptionRecordInfoPage(
        receptionType = receptionType,
        receptionRecord = receptionRecord,
        worker = employee,
        servicesWithPrepare = servicesWithPrepare,
        useDocSigning = useSigning,
        useQuestionary = useQuestionary,
        useMedicalRecord = useMedicalRecord,
        useExternalReviewSource = useExternalReviewSource,
        cancelRecordHourLimit = cancelRecordHourLimit,
        showDenyCancelDialog = cancelDenyDialogMode,
        showConfirmCancelDialog = isCancelConfirmDialogOpen,
        isCancelStarted = isCancelSuccessInProgress,
        onPaymentClick = onPaymentClick,
        onInstallAppForOnlineReception = onInstallAppForOnlineReception,
        navigateToDocumentView = navigateToDocumentView,
        navigateToEMR = navigateToEMR,
        onUpdateRecords = onUpdateRecords,
        navigateBack = navigateBack
    )
}

// Small readers and writers for the reception record info page's Compose state,
// and the handlers that call the clinic or cancel the current reception.

private fun ClinicOf(clinic: State<MedOrganizationData?>) = clinic.value
private fun servicesOf(services: State<List<ServiceModel>>) = services.value
private fun receptionDocsStatusOf(status: State<ActionStatus>) = status.value
private fun showDenyCancelDialogOf(showDenyCancelDialog: MutableState<DenyCancelDialogMode?>) = showDenyCancelDialog.value
/**
 * Writes go straight into the shared MutableState, so any composable reading it recomposes.
 */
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
private fun ratingOf(rating: MutableFloatState) = rating.floatValue
private fun setRating(rating: MutableFloatState, value: Float) {
    rating.floatValue = value
}
private fun reviewOf(review: MutableState<String>) = review.value
private fun setReview(review: MutableState<String>, value: String) {
    review.value = value
}

/**
 * Branch 0 dials from the default clinic's phone list, or from the clinic_phones string when the
 * clinic is null. Any other branch asks the model for the phone of the record's branch.
 */
private fun callClinic(
    rr: ReceptionRecord,
    context: ComponentActivity,
    receptionModel: ReceptionRecordManagementViewModel,
    clinic: State<MedOrganizationData?>
) {
    // Phones are newline-separated and only the first is dialled: "111\n222" dials "111".
    val clinicPhone = if (rr.branchId == 0) {
        // The clinic's phones come one per line; dial the first one
        (ClinicOf(clinic)?.phones ?: context.getString(R.string.clinic_phones))
            .split(Regex("\n")).firstOrNull()
    } else {
        receptionModel.getClinicPhone(rr)
    }

    // A null phone means no call is started.
    if (clinicPhone != null) IntentUtils.phoneCall(context, clinicPhone)
}

/**
 * Order matters: the dialog closes first, then the in-progress flag disables the cancel button so
 * it cannot be pressed twice, and only then is the request sent; the outer page clears the flag if
 * the model reports failure.
 */
private fun cancelReception(
    receptionModel: ReceptionRecordManagementViewModel,
    showConfirmCancelDialog: MutableState<Boolean>,
    isCancelStarted: MutableState<Boolean>
) {
    setShowConfirmCancelDialog(showConfirmCancelDialog, false)
    setIsCancelStarted(isCancelStarted, true)
    receptionModel.cancelCurrentReception()
}

/**
 * Lays out the card for one record. It takes the view models from the same activity as the outer
 * page and so shares their state. Dialog flags are only written here; the caller owns and shows
 * the dialogs.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReceptionRecordInfoPage(
    receptionType: ReceptionRecordType,
    receptionRecord: ReceptionRecord,
    worker: WorkerDataModel?,
    servicesWithPrepare: List<ServiceModel>,
    useDocSigning: Boolean,
    useQuestionary: Boolean,
    useMedicalRecord: Boolean,
    useExternalReviewSource: Boolean,
    cancelRecordHourLimit: Int,
    showDenyCancelDialog: MutableState<DenyCancelDialogMode?>,
    showConfirmCancelDialog: MutableState<Boolean>,
    isCancelStarted: MutableState<Boolean>,
    onPaymentClick: () -> Unit,
    onInstallAppForOnlineReception: () -> Unit,
    navigateToDocumentView: () -> Unit,
    navigateToEMR: () -> Unit,
    onUpdateRecords: () -> Unit,
    navigateBack: () -> Unit = {}
) {
    // The cast requires this composable to be hosted in a ComponentActivity; any other context
    // throws here. The models are the activity's, shared with the records list.
    val context = LocalContext.current as ComponentActivity

    val emrModel = viewModel<EMRViewModel>(viewModelStoreOwner = context)
    val receptionModel = viewModel<ReceptionRecordManagementViewModel>(viewModelStoreOwner = context)
    val consentModel = viewModel<UserConsentViewModel>(viewModelStoreOwner = context)
    val userModel = viewModel<UserDataViewModel>(viewModelStoreOwner = context)
    val documentModel = viewModel<DocumentViewModel>(viewModelStoreOwner = context)

    val isCancelled = receptionRecord.isCancelled()
    val date: String? = receptionRecord.dateString
    // Partial payment is shown only for approved receptions; for other types it is 0.0, so a paid
    // record shows just "оплачено".
    val partiallyPaid = if (receptionType == ReceptionRecordType.Approved) receptionRecord.partiallyPaid else 0.0
    // Decides between the read-only review and the editable rating form further down.
    val hasReview = receptionRecord.review != null

    // The State itself is kept besides the delegate so handlers read the user at click time, not
    // the value captured at composition.
    val currentUserState = userModel.activeUser.collectAsState()
    val currentUser by currentUserState
    val isContractSigned by userModel.activeUserIsContractSigned.collectAsState()
    val receptionDocsStatus by receptionModel.receptionDocsStatus.collectAsState()
    val isDocumentsSaving by documentModel.isSaving.collectAsState()

    val isQuestionnairesLoading by receptionModel.isQuestionnairesLoading.collectAsState()
    val questionnaires by receptionModel.questionnaires.collectAsState()
    val completedForms by receptionModel.completedForms.collectAsState()
    val questionnairesError by receptionModel.questionnairesError.collectAsState()

    // Draft rating and review text for the in-app review form; the 0 start keeps Send disabled
    // until a star is chosen.
    val ratingState = remember { mutableFloatStateOf(0f) }
    var rating by ratingState
    val reviewState = remember { mutableStateOf("") }
    var review by reviewState

    Page(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
        title = stringResource(R.string.title_reception_card)
    ) {
        Row {
            // dateString must be non-null here, since the !! throws on null.
            TextBold(date!!)
            Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))
            TextInfo(receptionRecord.branchName, Modifier, true, colorResource(R.color.colorTextSecondary))
        }

        // A record with a document id, other than document type 7, is titled by its document name;
        // all others show the doctor's name and the worker's name.
        if (receptionRecord.docId != null && receptionRecord.documentType != 7) {
            TextH3(receptionRecord.documentName)
        } else {
            Column {
                TextH3(receptionRecord.doctorName)
                Text(receptionRecord.workerName, fontSize = 18.sp)
            }
        }

        // The totals block appears only for a positive discounted sum, so free receptions show no
        // payment status. For sum 1500 and sumDiscount 1200 it shows "Итого: 1200.00 ₽" and
        // "(скидка: 300.00 ₽)". Locale.US keeps a point as the decimal separator.
        if (receptionRecord.sumDiscount > 0.0) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))) {
                TextBold(String.format(Locale.US, "Итого: %.2f ₽", receptionRecord.sumDiscount))
                if (receptionRecord.sum > receptionRecord.sumDiscount) {
                    TextBold(String.format(Locale.US, "(скидка: %.2f ₽)", receptionRecord.sum - receptionRecord.sumDiscount))
                }
                // A pending cancellation replaces every payment or cancel status text.
                if (receptionRecord.processOfCancellation) {
                    TextInfo(
                        text = "В процессе отмены",
                        color = colorResource(R.color.colorTextSecondary)
                    )
                } else {
                    var paidText = ""
                    if (isCancelled) {
                        // States 2, 3 and 4 get their own cancel texts; any other state leaves
                        // paidText empty, so an empty warning line is drawn.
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
                        // With partiallyPaid 500.0 the text reads "оплачено 500.00 ₽"; with 0.0 it
                        // stays "оплачено".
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

        // Payment is offered only for a positive sum on a record that is not cancelled and whose
        // payment state is Allow. The third argument is isContractSigned != null, which is true as
        // soon as the contract state is known, even when that state is false.
        if (receptionRecord.sumDiscount > 0.0 && !isCancelled && receptionRecord.getPaymentState() == PaymentState.Allow) {
            PaymentButton("Оплатить", Modifier.fillMaxWidth(), isContractSigned != null, onPaymentClick)
        }

        // The invoice line needs an order with a non-blank date that is marked paid; the date is
        // reformatted by DateUtils.reformatDate.
        if (receptionRecord.order != null && !receptionRecord.order!!.orderDate.isNullOrBlank() && receptionRecord.order!!.paymentStatus) {
            TextInfo(
                text = "Счёт №" + receptionRecord.order!!.orderNumber + " от " + DateUtils.reformatDate(receptionRecord.order!!.orderDate),
                color = colorResource(R.color.colorPrimary)
            )
        }

        // The online reception button needs a conference URL and a reception that is either paid
        // or free (sumDiscount of 0.0).
        if (!receptionRecord.conferenceUrl.isNullOrEmpty() && (receptionRecord.paymentStatus || receptionRecord.sumDiscount == 0.0)) {
            StartOnlineReceptionButton(
                receptionRecord,
                dimensionResource(R.dimen.default_text_size).value.sp,
                onInstallAppForOnlineReception,
                Modifier.fillMaxWidth()
            )
        }

        // Signed documents show only when signing is enabled for the organization and the model
        // has a documents status.
        if (useDocSigning && receptionDocsStatus != null) {
            // The callbacks open one document and navigate to the viewer, reload the reception's
            // documents for the active user's barcode, and save all documents; the first and third
            // need a non-null current user.
            SignedReceptionDocsView(
                { document -> onDocumentOpened(documentModel, navigateToDocumentView, currentUserState, document) },
                { onUpdateReceptionDocuments(consentModel, userModel, receptionRecord) },
                { documents -> onSaveAllDocuments(documentModel, context, currentUserState, documents) },
                isDocumentsSaving
            )
        }

        // Only records without a document id that are not cancelled can be cancelled here, and the
        // button stays disabled while a cancel request is in progress.
        if (receptionRecord.docId == null && !isCancelled) {
            SecondaryButton("Отменить запись", Modifier.fillMaxWidth(), !isCancelStarted.value, true) {
                // Late cancellation of an approved reception, or one the doctor forbids, is refused
                onCancelRecordClick(receptionType, worker, cancelRecordHourLimit, receptionRecord, showDenyCancelDialog, showConfirmCancelDialog)
            }
        }

        // Questionnaires show for non-cancelled records when the setting is on; the last argument
        // reloads them for the current reception.
        if (useQuestionary && !isCancelled) {
            ReceptionQuestionnairesInfo(
                isQuestionnairesLoading,
                questionnaires,
                completedForms,
                questionnairesError,
                { receptionModel.getQuestionnairesForCurrentReception() }
            )
        }

        // Each row shows cost × count, so cost 400 with count 2 shows "800.00 ₽"; dividers go
        // between rows only, not after the last.
        if (!receptionRecord.services.isNullOrEmpty()) {
            TextBold("Услуги")
            Column {
                receptionRecord.services.mapIndexed { index, service ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        TextInfo(service.servName, Modifier.weight(0.7f))
                        TextBold(String.format(Locale.US, "%.2f ₽", service.cost.toDouble() * service.count))
                    }
                    if (index < receptionRecord.services.size - 1) Divider()
                }
            }
        }

        // Preparation instructions show only for records in internet state 1 that are not being
        // cancelled, and only for waiting or approved receptions.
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

        // The user's medical records start loading before navigateToEMR, so the medical record
        // screen opens on them.
        if (useMedicalRecord && receptionRecord.medicalDataCount > 0) {
            PrimaryButton(
                "Показать выписку",
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    onOpenEmr(emrModel, navigateToEMR, currentUserState)
                })
        }

        // The external link is offered when the setting is on, the worker has a link and no review
        // exists. Otherwise records with a document id get the in-app rating form. With the
        // setting on but no link, the in-app form is still used.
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
                                // The click opens the worker's external review link through
                                // IntentUtils.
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
                // A saved review's rating is shown and the bar is locked; without one, the draft
                // rating is shown and star clicks update it.
                RatingBar(
                    receptionRecord.review?.rating?.toFloat() ?: rating,
                    enabled = !hasReview,
                    onRatingChanged = { rating = it }
                )
                // A saved review shows its text read-only, or nothing when that text is null.
                if (hasReview) {
                    receptionRecord.review.review?.let { TextInfo(it) }
                } else {
                    TextEdit(
                        review,
                        { review = it },
                        Modifier.height(200.dp),
                        singleLine = false,
                        placeholder = feedbackPlaceholder
                    )
                    // Send is enabled only for a draft rating above 0, so neither the start value
                    // 0 nor the -1 from clearing star 1 can be sent.
                    PrimaryButton(
                        "Отправить",
                        modifier = Modifier.fillMaxWidth(),
                        enabled = rating > 0f,
                        onClick = {
                            onSendReview(receptionModel, ratingState, reviewState, receptionRecord, context, onUpdateRecords, navigateBack)
                        })
                }
            }
        }
    }

}

/**
 * Needs a non-null current user, whose PatientId is passed to the model; the document is opened in
 * the model before the viewer screen is navigated to.
 */
fun onDocumentOpened(
    documentModel: DocumentViewModel,
    navigateToDocumentView: () -> Unit,
    currentUser: State<UserDataModel?>,
    it: ReceptionDocumentEntity
) {
    documentModel.openDocument(it, currentUser.value!!.PatientId)
    navigateToDocumentView()
}

/**
 * Reloads the reception's documents for the active user's barcode and this record's internet entry
 * GUID.
 */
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

/**
 * Needs a non-null current user; all listed documents are saved under that user's PatientId with
 * the activity as context.
 */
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
    showDenyCancelDialog: MutableState<DenyCancelDialogMode?>,
    showConfirmCancelDialog: MutableState<Boolean>
) {
    // Checks apply only to approved receptions; others go straight to the confirm dialog. The
    // worker deny flag wins over the time check. With a limit of 24 hours, 10 hours left to the
    // reception gives the Time dialog and 30 hours left gives the confirm dialog.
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

/**
 * Needs a non-null current user. Loading of the medical records starts before navigation, so the
 * medical record screen opens on them.
 */
fun onOpenEmr(
    emrModel: EMRViewModel,
    navigateToEMR: () -> Unit,
    currentUser: State<UserDataModel?>
) {
    emrModel.loadEMRData(currentUser.value!!)
    navigateToEMR()
}

/**
 * The float rating is truncated to Int, and the stars only produce whole numbers. Success goes to
 * onReviewSent. The error callback shows a toast through runOnUiThread, so it may be called from
 * any thread, and a blank error text is reported as "Неизвестная ошибка".
 */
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

/**
 * The review is written into the record in memory so it counts as reviewed at once: a Review is
 * created if missing, then filled with the text, the rating and today's short dotted date. The
 * record list is then refreshed and the page navigates back.
 */
fun onReviewSent(
    receptionRecord: ReceptionRecord,
    context: ComponentActivity,
    onUpdateRecords: () -> Unit,
    navigateBack: () -> Unit,
    review: MutableState<String>,
    rating: MutableFloatState
) {
    if (receptionRecord.review == null) {
        receptionRecord.review = Review()
    }

    receptionRecord.review!!.review = review.value
    receptionRecord.review!!.rating = rating.value.toInt()
    receptionRecord.review!!.date = DateTimeHelper().getShortDottedDate()

    // runOnUiThread lets the success callback arrive on any thread while the toast is still shown
    // from the UI thread.
    context.runOnUiThread {
        Toast.makeText(
            context, "Сообщение отправлено. Спасибо за обратную связь.",
            Toast.LENGTH_LONG
        ).show()
    }
    onUpdateRecords()
    navigateBack()
}

/**
 * Colours of the filled and the empty stars of RatingBar.
 */
private val SimpleYellow = Color(0xFFFFD700)
private val GrayInput = Color(0xFFC4C4C4)

/**
 * A click with no press ripple, for small targets such as the rating stars.
 */
private fun Modifier.clickableWithoutRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)
