/*
 * Shows a patient's reception records for one clinic and branch as three tabs (history, upcoming,
 * awaiting confirmation), with a nested NavHost that opens a single record, its document and its
 * EMR. All data lives in activity-scoped view models, whose flows are collected as Compose state.
 * Several LaunchedEffects react to changes in the user, the loading result, a cancel result, the
 * payment dialog and the initial item, mostly by delegating to helper functions that receive the
 * State objects themselves. A broadcast receiver, registered on resume and unregistered on pause,
 * reloads the lists when RECEPTION_RECORD_BROADCAST arrives. Payment runs through onPaymentClick,
 * the sign-docs dialog and a payment intent started from PaymentDialog.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRRecordPage
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.PaymentDialog
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment
import ru.jalnezo.simedpatientcommon.ui.CollapsibleLazyColumn
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.Tabs
import ru.jalnezo.simedpatientcommon.ui.YearHeaderData
import ru.jalnezo.simedpatientcommon.ui.rememberCollapsibleColumnState

/**
 * Action of the broadcast that triggers a reload; the receiver is registered with
 * RECEIVER_NOT_EXPORTED, so other apps cannot deliver it.
 */
const val RECEPTION_RECORD_BROADCAST = "ru.jalnezo.reception_record"

/**
 * Returns the records keyed by year and one header per year, both in the order each year first
 * appears, since mutableMapOf keeps insertion order. Records inside a year keep their input order.
 * Every header carries the same maxRecordsDigits, the digit count of the largest group: with 12
 * records in 2023 and 3 in 2024, both headers get 2.
 */
fun List<ReceptionRecord>.groupByYear(): Pair<Map<Int, List<ReceptionRecord>>, List<YearHeaderData>> {
    val res = mutableMapOf<Int, MutableList<ReceptionRecord>>()
    this.forEach {
        // The first record of a year creates that year's list, and later ones are appended to it.
        if (res.contains(it.year)) {
            res[it.year]?.add(it)
        } else {
            res[it.year] = mutableListOf(it)
        }
    }
    // The widest count must be known before any header is built, because every header carries the
    // same value; this is why two passes are needed.
    var maxYearRecordsDigits = 0
    val yearData =  mutableListOf<YearHeaderData>()
    res.forEach { (_, recs) ->
        maxYearRecordsDigits = maxYearRecordsDigits.coerceAtLeast(recs.size.toString().length)
    }
    // Iterates the same map as the first pass, so yearData lines up with the key order of res.
    res.forEach { (year, recs) ->
        yearData.add(YearHeaderData (
            year = year,
            records = recs.size,
            maxRecordsDigits = maxYearRecordsDigits
        ))
    }
    return Pair(res, yearData)
}

/**
 * Entry composable for the records screen. mClinicId and mBranchId scope both loading and
 * settings. singleRecordMode starts on the record info page instead of the list.
 * startReceptionRecordFragment is handed to the user picker when booking, and
 * onInstallAppForOnlineReception is passed down to list items and the info page.
 */
@Composable
fun ReceptionRecordsPage(mClinicId: Int, mBranchId: Int, singleRecordMode: Boolean,
                         startReceptionRecordFragment: NextFragment, onInstallAppForOnlineReception: () -> Unit,
                         navigateToListFragment: () -> Unit) {

    // The current activity must be a ComponentActivity or this cast throws; it also serves as the
    // ViewModelStoreOwner below.
    val context = LocalActivity.current as ComponentActivity

    val navController = rememberNavController()
    // Scoping every model to the activity means the same instances are shared with other screens
    // of that activity and outlive this composable.
    val userModel: UserDataViewModel = viewModel(viewModelStoreOwner = context)
    val selectUserModel: SelectUserViewModel = viewModel(viewModelStoreOwner = context)
    val recordsModel: ReceptionRecordsViewModel = viewModel(viewModelStoreOwner = context)
    val receptionRecordModel: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = context)
    val receptionRecordManager: ReceptionRecordManagementViewModel = viewModel(viewModelStoreOwner = context)
    val docModel: DocumentViewModel = viewModel(viewModelStoreOwner = context)
    val consentModel: UserConsentViewModel = viewModel(viewModelStoreOwner = context)
    val signDocsModel: SignDocsViewModel = viewModel(viewModelStoreOwner = context)

    // Kept as a State object as well as a delegated value, because the payment effect helper takes
    // the State itself.
    val showPaymentDialogState = signDocsModel.showSignDocsDialog.collectAsState()
    val showPaymentDialog by showPaymentDialogState

    val currentUser = userModel.activeUser.collectAsState()
    val userRecordsState = recordsModel.userRecords.collectAsState()
    val userRecords by userRecordsState
    val isLoadingState = recordsModel.isLoading.collectAsState()
    val isLoading by isLoadingState
    val error by recordsModel.error.collectAsState()
    val isCancelStarted = receptionRecordManager.isCancelRequestSuccess.collectAsState()
    val initialItemIdState = recordsModel.initialItemId.collectAsState()
    val initialItemId by initialItemIdState
    val openInitialItem = recordsModel.openInitialItem.collectAsState()
    val initialTab = recordsModel.initialTab.collectAsState()
    // Stays true until the first ON_RESUME, so the first resume does not reload what the load
    // effect already requests; it is also passed to receptionRecordsLoadEffect.
    val isInitialRenderState = remember { mutableStateOf(true) }
    var isInitialRender by isInitialRenderState
    val currentRecord by recordsModel.currentRecord.collectAsState()
    val currentRecordType by recordsModel.currentRecordType.collectAsState()
    val paymentRecordState = recordsModel.paymentRecord.collectAsState()
    val paymentRecord by paymentRecordState
    val paymentRecordType = recordsModel.paymentRecordType.collectAsState()
    // Starts false and is reset through markNotReady each time the active user changes.
    val isReadyState = remember { mutableStateOf(false) }

    // Collapsible список
    val listState = rememberCollapsibleColumnState()

    // Index into tabs (0 = History); rememberSaveable keeps it across configuration changes.
    val currentTabState = rememberSaveable { mutableIntStateOf(0) }
    var currentTab by currentTabState

    // Rebuilt whenever userRecords changes so the counts stay current; a count is null while no
    // records are loaded, and the tab label then shows no number.
    val tabs = remember(userRecords) {
        listOf(
            TabHeaderInfo(name = "История", type = ReceptionRecordType.History, count = userRecords?.history?.size),
            TabHeaderInfo(name = "Предстоящие", type = ReceptionRecordType.Approved, count = userRecords?.approved?.size),
            TabHeaderInfo(name = "Ждут подтверждения", type = ReceptionRecordType.Waiting, count = userRecords?.waiting?.size)
        )
    }

    // Year-to-records map filled by the history effect; while it is empty, the History tab does
    // not draw the collapsible list.
    var historyRecords = remember { mutableStateMapOf<Int, List<ReceptionRecord>>() }
    val historySections = remember { mutableStateOf(listOf<YearHeaderData>()) }

    // Список приёмов
    val currentRecords: List<ReceptionRecord>? = run {
        // Recomputed when the records or the tab change; tabs itself depends only on userRecords,
        // so these two keys are enough. For example, currentTab 1 maps to Approved and yields
        // userRecords.approved.
        remember(userRecords, currentTab) {
            when (tabs[currentTab].type) {
                ReceptionRecordType.History -> userRecords?.history
                ReceptionRecordType.Approved -> userRecords?.approved
                ReceptionRecordType.Waiting -> userRecords?.waiting
                else -> null
            }
        }
    }

    // remember without keys reads these settings once, while the composable stays in composition;
    // both default to true.
    val useMedicalRecords = remember {
        SettingsManager.getBooleanOption(context, mClinicId, SettingType.UseMedicalRecords, true)
    }
    val allowOnlinePayment = remember {
        SettingsManager.getBooleanOption(context, mClinicId, SettingType.AllowOnlinePayment, true)
    }

    // When payment is disabled this only shows a toast. Otherwise it stores the record and its
    // type as the payment record, then asks signDocsModel for a signature, which drives the dialog
    // and payment effect below.
    val onPaymentClick = remember(context, paymentRecord, consentModel, recordsModel, signDocsModel) {
        { record: ReceptionRecord, type: ReceptionRecordType ->
            if (!allowOnlinePayment) {
                context.runOnUiThread { Toast.makeText(context, "Сервис оплаты временно не доступен!", Toast.LENGTH_SHORT).show() }
            } else {
                // Consent is reset only when a different record is paid. Paying the same GUID
                // again keeps it, and with no stored payment record the GUIDs differ, so it is
                // reset.
                if (paymentRecord?.internetEntryGUID != record.internetEntryGUID) {
                    consentModel.reset()
                }
                recordsModel.setPaymentRecord(record, type)
                signDocsModel.onSignRequest()
            }
        }
    }

    // An empty id is ignored. The current record is set before navigating so that the info page
    // finds it.
    val navigateToRecord = remember {
        { id: String, type: ReceptionRecordType ->
            if (id.isNotEmpty()) {
                recordsModel.setCurrentRecord(id, type)
                navController.navigate("info")
            }
        }
    }

    // List items are opened by their internetEntryGUID.
    val onListItemClick = remember {
        { record: ReceptionRecord, type: ReceptionRecordType -> navigateToRecord(record.internetEntryGUID,type) }
    }

    // Обновляем списки записей при получении широковещательного сообщения
    val updatesReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The intent's contents are ignored; any broadcast with the action triggers a full
                // reload, and nothing happens while there is no active user.
                currentUser.value?.let { recordsModel.loadRecords(it, mClinicId, mBranchId) }
            }
        }
    }

    // Проверяем наличие подписи документов, требующейся для совершения онлайн оплаты
    LaunchedEffect(Unit) { activateSignDocsUserMode(signDocsModel) }

    // Выбираем вкладку при первой загрузке или нажатии на уведомление
    LaunchedEffect(initialTab.value) {
        if (tabs.isNotEmpty()) {
            selectInitialTab(tabs, recordsModel, initialTab, currentTabState)
        }
    }

    LaunchedEffect(currentUser.value) {
        // Clears readiness on each user change, so the initial-item effect waits for the new
        // user's records.
        markNotReady(isReadyState)
    }

    // isReady becomes true only after loading ends with records present and history is regrouped
    // by year (for CollapsibleLazyColumn). The initial-item effect depends on this.
    LaunchedEffect(isLoading, userRecords) {
        receptionRecordsHistoryEffect(userRecordsState, isLoadingState, historyRecords, listState, historySections, initialItemIdState, isReadyState)
    }

    // Отключаем получение обновлений по записям, когда фрагмент приостановлен (onPause)
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        // Pairs with the registration on resume, so the same receiver instance is registered at
        // most once at a time.
        context.unregisterReceiver(updatesReceiver)
    }

    // Включаем получение обновлений по записям и обновляем списки при возобновлении работы (onResume)
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Registration on every resume; only resumes after the first also reload, because the
        // first load is requested by the load effect.
        ContextCompat.registerReceiver(context, updatesReceiver, IntentFilter(RECEPTION_RECORD_BROADCAST), ContextCompat.RECEIVER_NOT_EXPORTED)
        if (isInitialRender) {
            isInitialRender = false
        } else {
            // Если компонент больше не является самым первым, то обновляем списки записей
            currentUser.value?.let { recordsModel.loadRecords(it, mClinicId, mBranchId) }
        }
    }

    // Загрузка данных при входе на страницу
    LaunchedEffect(currentUser.value, singleRecordMode) {
        // singleRecordMode loads here once per user; the list mode loads in the effect below.
        if (singleRecordMode && currentUser.value != null) {
            // The value was checked for null just above, before this !!.
            recordsModel.loadRecords(currentUser.value!!, mClinicId, mBranchId)
        }
        // This helper also receives isInitialRenderState, the same flag the ON_RESUME handler
        // flips.
        receptionRecordsLoadEffect(singleRecordMode, currentUser, recordsModel, mClinicId, mBranchId, isInitialRenderState)
    }

    // A finished cancel request reloads the lists, and the user is told how it went.
    LaunchedEffect(isCancelStarted.value) {
        // Runs again each time the cancel flag changes value.
        receptionRecordsCancelToastEffect(context, isCancelStarted, currentUser, recordsModel, mClinicId, mBranchId)
    }

    // При открытии модального окна с подписанием документов
    LaunchedEffect(showPaymentDialog) {
        // The order (and the document to sign) of the record being paid for is created here.
        receptionRecordsPaymentEffect(consentModel, userModel, showPaymentDialogState, paymentRecordState, paymentRecordType)
    }

    // Открываем запись, выбранную при первой загрузке или нажатии на уведомление
    LaunchedEffect(isReadyState.value, initialItemId, currentTab) {
        // Switches to the record's tab first, then scrolls to it (opening its year in the
        // history) and opens it when asked to.
        selectInitialReceptionItem(tabs, listState, historyRecords, currentRecords, navigateToRecord, recordsModel,
            userRecordsState, isReadyState, initialItemIdState, currentTabState, historySections, openInitialItem)
    }

    // Dismissing clears the sign-docs flag. The payment button does nothing if consentModel has no
    // intent; otherwise it updates the pin lock's last-active time just before starting the
    // intent.
    if (showPaymentDialog == true) {
        PaymentDialog(onDismiss = { signDocsModel.setShowSignDocsDialog(false) }, showOrderPayment = {
                consentModel.getPaymentIntent()?.let {
                    PinLockManager.getInstance(context).updateLastActive()
                    context.startActivity(it)
                }
        })
    }

    // Effects and the dialog are declared above this return, so they stay active while the loader
    // is shown; the NavHost is built only once a user exists.
    if (currentUser.value == null) {
        FullScreenLoadingIndicator()
        return
    }

    // The navController is remembered locally, so its back stack lives only as long as this
    // composable does.
    NavHost(navController = navController,
        startDestination = if (singleRecordMode) "info" else "list",
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.colorWhite))) {
        composable("list") {
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                PageHeader(text = "Мои посещения")
                // The reception record model is re-initialised before the user picker opens the
                // booking flow.
                PrimaryButton(
                    text = "Записаться на приём",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 15.dp, vertical = 10.dp)
                ) {
                    receptionRecordModel.init()
                    selectUserModel.showSelectUser(nextFragment = startReceptionRecordFragment)
                }
                // A label reads, for example, "История (5)" once records are loaded, or just
                // "История" before that. Selecting a tab only changes currentTab, which re-keys
                // currentRecords.
                Tabs(
                    selectedTabIndex = currentTab,
                    items = tabs,
                    itemName = { "${it.name}" + if (it.count != null) " (${it.count})" else "" },
                    onTabSelected = { currentTab = it },
                    modifier = Modifier.padding(bottom = 2.dp)
                )

                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { // Индикатор загрузки и сообщение об ошибке

                    // Branch order matters. An error wins. A null list draws nothing. History uses
                    // the collapsible list once historyRecords is filled; a History tab whose
                    // records are not yet grouped matches no branch and stays blank. Other tabs
                    // with items use a plain LazyColumn, and an empty list shows a placeholder.
                    if (error != null) {
                        PrimaryTextError("Не удалось загрузить данные. Проверьте подключение к интернету. Ошибка: $error",
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(15.dp)
                                .wrapContentSize(),
                            textAlign = TextAlign.Center)
                    } else if (currentRecords == null) {
                        // нет записей
                    } else if (historyRecords.isNotEmpty() && tabs[currentTab].type == ReceptionRecordType.History) {
                        // Sections come from historySections and their content from historyRecords
                        // by year; idx and count are within one section, so a divider separates
                        // items but never follows a section's last item.
                        CollapsibleLazyColumn(sections = historySections.value, sectionContent =  historyRecords, sectionKey = { year },
                            header = yearSectionHeader, state = listState) { item, idx, count ->
                            ReceptionRecordListItem(tabs[currentTab].type, item,
                                useMedicalRecords, onListItemClick, onPaymentClick,
                                onInstallAppForOnlineReception
                            )
                            if (idx < count - 1) {
                                Divider(modifier = Modifier.padding(horizontal = 15.dp))
                            }
                        }
                    } else if (currentRecords.isNotEmpty() && tabs[currentTab].type != ReceptionRecordType.History) {
                        // Uses the same underlying LazyListState as the collapsible list, so both
                        // share one scroll position object.
                        LazyColumn(state = listState.listState) {

                            itemsIndexed(currentRecords) { idx, item ->
                                ReceptionRecordListItem(tabs[currentTab].type, item,
                                    useMedicalRecords, onListItemClick, onPaymentClick,
                                    onInstallAppForOnlineReception
                                )
                                // With 3 items, dividers appear after indexes 0 and 1 only.
                                if (idx < currentRecords.size - 1) {
                                    Divider(modifier = Modifier.padding(horizontal = 15.dp, vertical = 0.dp));
                                }
                            }
                        }
                    } else if (currentRecords.isEmpty()) {
                        // Пустой список
                        Text(
                            when(tabs[currentTab].type) {
                                ReceptionRecordType.History -> "Посещений пока нет"
                                ReceptionRecordType.Approved -> "Предстоящих посещений пока нет"
                                ReceptionRecordType.Waiting -> "Нет записей, ожидающих подтверждения"
                                else -> ""
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 20.dp),
                            color = colorResource(R.color.placeholderText),
                            textAlign = TextAlign.Center,
                        )
                    }

                    // Drawn last in the Box, so the loader covers whatever content is shown above
                    // it.
                    if (isLoading) FullScreenLoadingIndicator()
                }
            }
        }

        // Record details; it enters by sliding in from half the width and leaves the same way when
        // popped.
        composable("info",
            enterTransition = { slideInHorizontally { it / 2 } + fadeIn() },
            exitTransition = { slideOutHorizontally() + fadeOut() },
            popEnterTransition = { slideInHorizontally() + fadeIn() },
            popExitTransition = { slideOutHorizontally { it / 2 } + fadeOut() }
        ) {
            Box(modifier = Modifier) {
                // An error replaces the page, and nothing is drawn while no current record is set.
                if (error != null) {
                    PrimaryTextError("Не удалось загрузить данные. Проверьте подключение к интернету. Ошибка: $error",
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(15.dp)
                            .wrapContentSize(),
                        textAlign = TextAlign.Center)
                } else if (currentRecord != null) {
                    // Back in single-record mode calls navigateToListFragment and replaces info
                    // with list, because no list entry sits under it. Otherwise it pops the stack
                    // on the UI thread. onUpdateRecords relies on currentUser having been non-null
                    // when the NavHost was composed.
                    ReceptionRecordInfoPage(
                        currentRecordType,
                        currentRecord!!,
                        navigateToDocumentView = {
                            navController.navigate("reception_document")
                        },
                        navigateToEMR = {
                            navController.navigate("emr")
                        },
                        navigateBack = {
                            if (singleRecordMode) {
                                navigateToListFragment()
                                navController.navigate("list") { popUpTo("info") { inclusive = true } }
                            } else {
                                context.runOnUiThread { navController.popBackStack() }
                            }
                        },
                        onPaymentClick = {
                            onPaymentClick(currentRecord!!, currentRecordType)
                        },
                        onUpdateRecords = {
                            recordsModel.loadRecords(currentUser.value!!, mClinicId, mBranchId)
                        },
                        onInstallAppForOnlineReception = onInstallAppForOnlineReception
                    )
                }

                if (isLoading) FullScreenLoadingIndicator()
            }
        }

        composable("identity_document", content = identityDocumentDestination)

        // Reached from the info page's document link and from EMR documents after
        // docModel.openDocument.
        composable("reception_document", content = pdfViewerDestination)

        composable("emr",
            enterTransition = { slideInHorizontally { it / 2 } + fadeIn() },
            exitTransition = { slideOutHorizontally() + fadeOut() },
            popEnterTransition = { slideInHorizontally() + fadeIn() },
            popExitTransition = { slideOutHorizontally { it / 2 } + fadeOut() }
        ) {
            // Given the current record's GUID, or an empty string when none is set. Save failures
            // are caught and reported with a long toast instead of propagating out of the page.
            EMRRecordPage(currentRecord?.internetEntryGUID ?: "", onOpenDocument = { doc, userId ->
                docModel.openDocument(doc, userId);
                navController.navigate("reception_document");
            }, onDownloadDocument = { doc, userId ->
                try {
                    docModel.saveFile(doc, userId, context);
                } catch (ex: Exception) {
                    context.runOnUiThread { Toast.makeText(context, "Невозможно сохранить документ", Toast.LENGTH_LONG).show() }
                }
            })
        }
    }
}
