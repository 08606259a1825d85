package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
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
import ru.jalnezo.simedpatientcommon.utils.EmailUtils
import ru.jalnezo.simedpatientcommon.utils.IntentUtils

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
    // The cast throws if there is no current activity or it is not a ComponentActivity; the view
    // models below need it as their store owner.
    val context = LocalActivity.current as ComponentActivity
    // View models are scoped to the activity so they are shared with the other screens
    val receptionRecordManagementViewModel: ReceptionRecordManagementViewModel =
        viewModel(viewModelStoreOwner = context)
    val userDataViewModel: UserDataViewModel = viewModel(viewModelStoreOwner = context)
    val userConsentViewModel: UserConsentViewModel = viewModel(viewModelStoreOwner = context)
    val documentViewModel: DocumentViewModel = viewModel(viewModelStoreOwner = context)
    val EMRViewModel: EMRViewModel = viewModel(viewModelStoreOwner = context)

    val clinic = ClinicRepository.getInstance(context).defaultClinic.collectAsState()
    val serviceRepository = remember { ServiceRepository(context) }
    val services = serviceRepository.getService().collectAsState()
    val servicesWithPrepare = remember { mutableStateListOf<ServiceModel>() }
    val receptionDocsStatus = receptionRecordManagementViewModel.receptionDocsStatus.collectAsState()

    // отмена записи
    val cancelDenyDialogMode: MutableState<DenyCancelDialogMode?> = remember {
        mutableStateOf(null)
    }
    var isCancelConfirmDialogOpen = remember {
        mutableStateOf(false)
    }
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
    // Keyed on workerId so the database is queried again only when the worker changes. A failed
    // lookup yields null, and the deny dialog then gets no initials.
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

    // Defaults to true, so the medical card shows unless the clinic turns it off.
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

    // Defaults to 0 when the clinic sets no limit; the same value goes to the cancel check and to
    // the deny dialog text.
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

    // Clears the current reception in the view model before leaving, so the shared activity-scoped
    // state does not carry this record to the next screen.
    BackHandler(onBack = {
        receptionRecordManagementViewModel.resetCurrentReception()
        navigateBack()
    })

    // Only an explicit false clears the in-progress flag; true or null leave it set.
    LaunchedEffect(isCancelSuccess.value) {
        if (isCancelSuccess.value == false) {
            isCancelSuccessInProgress.value = false
        }
    }
    // Rebuilt whenever the service list changes. Clearing first keeps entries from piling up
    // across runs. A record service with no matching id, or with a null message_to_prepare, is
    // skipped; a service listed twice in the record is added twice.
    LaunchedEffect(services.value) {
        servicesWithPrepare.clear()
        receptionRecord.services?.forEach { service ->
            val serverInfo: ServiceModel? =
                services.value.firstOrNull { it?.id == service.servId }
            if (serverInfo?.message_to_prepare != null) servicesWithPrepare.add(
                serverInfo
            )
        }
    }

    // Runs once per entry into composition, so a new receptionRecord passed in later does not
    // update the current reception.
    LaunchedEffect(Unit) {
        receptionRecordManagementViewModel.setCurrentReception(receptionRecord.internetEntryGUID)
    }

    // A non-null mode is what opens the deny dialog; dismissing sets it back to null.
    cancelDenyDialogMode.value?.let {
        DenyCancelRecordDialog(
            cancelReceptionDenyException = it,
            cancelReceptionHoursCount = cancelRecordHourLimit,
            employeeInitials = employee?.initials,
            onDismiss = { cancelDenyDialogMode.value = null },
            onRecall = {
                val recall = {
                    EmailUtils.sendSupportEmail(
                        context,
                        clinic.value
                    )
                }
                val clinicData = clinic.value
                if (clinicData != null && !clinicData.telegram.isNullOrBlank()) {
                    // With a non-blank telegram handle the user is offered a choice; otherwise the
                    // support email opens straight away.
                    getRecallOption2(context, recall, clinicData)
                } else {
                    recall()
                }
            },
            onCallDm = clinic.value?.telegram?.takeIf { it.isNotBlank() }?.let { telegram ->
                {
                    // The handle is read again at click time, since the clinic state may have
                    // changed after the lambda was built.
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

    if (isCancelConfirmDialogOpen.value) {
        // Confirming starts the cancel request, marks it in progress and closes this dialog. The
        // flag is cleared later by the effect that watches isCancelSuccess.
        CancelRecordConfirmDialog(
            medorganization = clinic.value,
            paymentStatus = receptionRecord.paymentStatus,
            onConfirmCancel = {
                receptionRecordManagementViewModel.cancelReception()
                isCancelSuccessInProgress.value = true
                isCancelConfirmDialogOpen.value = false
            },
            onDismissRequest = {
                isCancelConfirmDialogOpen.value = false
            }
        )
    }

    Page(
        modifier = Modifier.padding(top = 16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
    ) {
        Card(
            title = stringResource(R.string.card_title_reception),
            fillMaxWidth = true,
            modifier = Modifier
        ) {
            ItemReception(
                receptionRecord = receptionRecord,
                isCancelled = isCancelled,
                onInfoClick = {
                    if (!receptionRecord.paymentStatus) {
                        onPaymentClick()
                    }
                },
                onDeepLinkClick = { deepLink ->
                    if (IntentUtils.isAppLinkAlternative(
                            context,
                            deepLink
                        )
                    ) {
                        onInstallAppForOnlineReception()
                    } else {
                        IntentUtils.openDeepLink(context, deepLink)
                    }
                },
                modifier = Modifier
            )
        }
        Card(
            title = stringResource(R.string.card_title_patient),
            fillMaxWidth = true,
            modifier = Modifier
        ) {
            ItemUserVerification()
        }
        if (useSigning) {
            val uploadingSummaries =
                voteratingReceptionRecordStatus( isDocumentUploading = isDocumentsUploading )
            // A null isReceptionSummariesImportable counts as false, so the card shows only for
            // importable summaries or while documents are uploading.
            val showSigningCard =
                receptionRecord.isReceptionSummariesImportable == true ||
                        uploadingSummaries

            if (showSigningCard) {
                Card(
                    title = stringResource(R.string.card_title_summary),
                    fillMaxWidth = true,
                    modifier = Modifier
                ) {
                    ReceptionSignState(
                        receptionRecord = receptionRecord,
                        isDocumentsUploading = isDocumentsUploading,
                        navigateToDocumentView = navigateToDocumentView
                    )
                }
            }


        }

        // User agreements are excluded from this check, so only the reception's own signing
        // decides whether the card appears.
        if (canSignCurrentReceptionRecord(
                userInfo.value,
                receptionRecord,
                isDocumentsUploading.value,
                uploadUserAgreements = false
            )
        ) {
            Card(
                title = stringResource(
                    id = if (isDocumentExists(
                            userInfo.value,
                            receptionRecord.internetEntryGUID,
                            daysWindow = 364
                        )
                    ) {
                        R.string.card_request_signing
                    } else {
                        R.string.card_start_signing
                    }
                ),
                fillMaxWidth = true,
                modifier = Modifier.fillMaxWidth()
            ) {
                SignContractButton(
                    receptionRecord = receptionRecord,
                    onClick = {
                        testVoluntaryConsentSigning(
                            Modifier,
                            userInfo.value,
                            receptionRecord,
                            userConsentViewModel,
                            context
                        )
                    })
            }
        }

        if (useQuestionary) {
            Card(
                title = stringResource(R.string.card_questionaries),
                fillMaxWidth = true,
                modifier = Modifier
            ) {
                Questionaries(
                    receptionRecord = receptionRecord,
                    questionariesList = questionariesList.value ?: emptyList(),
                    completedForms = completedForms.value ?: emptyList(),
                    onClickOpenTest = { form ->
                        receptionRecordManagementViewModel.openQuestionForm(
                            questionId = form.questionID,
                            clinicGuid = receptionRecord.medorgId
                        )
                    })
            }
        }


        if (servicesWithPrepare.isNotEmpty()) {
            Card(
                title = stringResource(R.string.card_title_instructions),
                fillMaxWidth = true,
                modifier = Modifier.fillMaxWidth()
            ) {
                Instruction(servicesWithPrepare)
            }
        }
        if (useMedicalRecord) {
            Card(
                title = stringResource(R.string.card_title_medical_card),
                fillMaxWidth = true,
                modifier = Modifier
            ) {
                AddMedicalCard(
                    receptionReady = receptionRecord.isReceptionSummariesImportable ?: false,
                    openEMR = { navigateToEMR() },
                    downloadEMR = { EMRViewModel.importReceptionRecord(context,receptionRecord) }
                )
            }
        }

        if (useExternalReviewSource) {
            VoiceLeaveReviewForm(hasReview = hasReview,
                date = date,
                isPartiallyPaid = isPartiallyPaid,
                onStarClick = { payload: ReceptionReviewPayload ->
                    receptionRecordManagementViewModel.subgetReceptionSidebarmitReviewOnserverWithStars(
                        GUID = receptionRecord.internetEntryGUID,
                        rating = payload.rating,
                        text = payload.text,
                    ) {
                    }
                }
            )
        }
        // Only a true value shows the cancel control; null is treated as an unsigned contract.
        if (isContractSigned.value == true) {
            VoteCancelReceptionRecord(
                onCancelReception = {
                    if (receptionRecordManagementViewModel.canCancelReceptionRecord(
                            receptionRecord, cancelRecordHourLimit
                        )
                    ) {
                        isCancelConfirmDialogOpen.value = true
                    } else {

                        cancelDenyDialogMode.value =
                            DenyCancelDialogMode.TOO_EARLY_TO_CANCEL
                    }
                },
                isCancelled = isCancelled,
                isCancelInProgress = isCancelSuccessInProgress
            )
        }
    }
}
