/*
 * Lets the patient pick services for a reception being booked, warns when a ticked service needs
 * preparation the booking date may not allow, and shows preparation notes in a dialog.
 * ServiceSelectionPage loads the services for the clinic, doctor, worker and branch held in the
 * activity-scoped ReceptionRecordViewModel, keeps the ticked ids in a snapshot list and renders
 * each row through ServiceItem. Changes to the filter text or to the number of ticked ids re-run
 * effects that recompute the visible list, the preparation warning and whether Next is enabled.
 * Next hands the ticked services to prepareSelectedServices, which asks the server for additional
 * services and then either moves on at once or opens ServicePrepareDialog, whose accept button
 * stores the selection and calls onNext.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import java.util.Locale
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.PrepareInternetEntryServicesRequest

/**
 * Shows each given service's name and, when present, its preparation message in a scrollable card.
 * A back press or an outside tap calls onDismiss, and the accept button calls onAccept, so the
 * caller decides what accepting does.
 */
@Composable
fun ServicePrepareDialog(
    services: List<ServiceModel>,
    onDismiss: () -> Unit,
    onAccept: () -> Unit
) {
    // Keeps the accept button disabled for the first 2000 ms after the dialog enters composition,
    // so the notes stay on screen at least that long before they can be confirmed.
    var ready by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(2000)
        ready = true
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false
        )
    ) {
        // Caps the card at two thirds of the screen height. On a 900 dp tall screen the limit is
        // 600 dp, and longer lists scroll inside the card.
        Card(
            modifier = Modifier
                .padding(horizontal = 15.dp)
                .heightIn(max = (LocalConfiguration.current.screenHeightDp * 2 / 3).dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Column(
                modifier = Modifier.padding(start = 15.dp, top = 15.dp, end = 15.dp, bottom = 7.5.dp),
                verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))
            ) {
                TextH3(stringResource(R.string.services_has_prepare))
                // A weight with fill = false lets the list shrink to its content but keeps it from
                // pushing the accept button out of the capped card.
                LazyColumn(
                    modifier = Modifier.weight(0.9f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(15.dp)
                ) {
                    items(services) { service ->
                        Column {
                            Text(service.name)
                            // Services without a preparation message show only their name.
                            service.message_to_prepare?.let { Text(it) }
                        }
                    }
                }
                TextButton(
                    modifier = Modifier.align(Alignment.End),
                    onClick = onAccept,
                    enabled = ready,
                    colors = ButtonDefaults.textButtonColors(contentColor = colorResource(R.color.colorPrimary)),
                    content = ComposableSingletonsServiceSelectionPage.understoodButtonText
                )
            }
        }
    }
}

/**
 * Renders one service as a checkbox row. A tap on the checkbox and a tap anywhere on the row both
 * report the new checked state to the caller, which owns the selection.
 */
@Composable
private fun ServiceItem(
    service: ServiceModel,
    checked: Boolean,
    onCheckedChange: (service: ServiceModel, checked: Boolean) -> Unit
) {
    // With indication = null below, tapping the row shows no ripple, so only the checkbox gives
    // visual feedback.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) {
                onCheckedChange(service, !checked)
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = { onCheckedChange(service, it) },
            colors = CheckboxDefaults.colors(
                checkedColor = colorResource(R.color.colorPrimary)
            )
        )
        Spacer(modifier = Modifier.width(dimensionResource(R.dimen.default_control_padding)))
        // A positive price is appended with two decimals and a dot separator because of Locale.US,
        // so 1500.0 becomes "Name - 1500.00 ₽". A price of zero or below shows the name alone.
        val text = if (service.price > 0)
            "${service.name} - ${String.format(Locale.US, "%.2f", service.price)} ₽"
        else
            service.name
        Text(text)
    }
}

/**
 * Service selection step of the reception record flow. onBack is called after the stored selection
 * is cleared. onNext is called once services are chosen or explicitly postponed and saved in the
 * view model.
 */
@Composable
fun ServiceSelectionPage(
    onBack: () -> Unit,
    onNext: () -> Unit
) {
    // The view model is requested with the activity as owner, so this page reads and writes the
    // same record state as the other steps hosted by that activity. The cast throws if the host is
    // not a ComponentActivity.
    val appCompatActivity = LocalActivity.current as ComponentActivity
    val keyboardController = LocalSoftwareKeyboardController.current
    val recordModel = viewModel<ReceptionRecordViewModel>(appCompatActivity)
    val apiService = remember { ApiClient.getService(appCompatActivity) }
    val scope = rememberCoroutineScope()
    var services by remember { mutableStateOf<List<ServiceModel>?>(null) }
    var servicesError by remember { mutableStateOf<String?>(null) }
    // Ticked ids in the order they were ticked. It is a snapshot list, so reading its size in an
    // effect key and calling contains() in rows both react to changes.
    val selectedServicesIds = remember { mutableStateListOf<Int>() }
    // Services shown by ServicePrepareDialog. It holds either the one service from the warning
    // link or all ticked services that have a preparation message.
    val needPrepareServices = remember { mutableStateListOf<ServiceModel>() }
    val workerModel by recordModel.selectedWorker.collectAsState()
    val stepsData by recordModel.serviceKindStepsInfo.collectAsState()
    var filter by remember { mutableStateOf("") }
    var filteredServices by remember { mutableStateOf<List<ServiceModel>>(listOf()) }
    var filtering by remember { mutableStateOf(false) }
    var needPrepare by remember { mutableStateOf(false) }
    var needPrepareDesc by remember { mutableStateOf<AnnotatedString?>(null) }
    var showServicePrepareDialog by remember { mutableStateOf(false) }
    // True only when the dialog was opened from Next. In that case, accepting the dialog also
    // stores the selection and leaves the page.
    var servicePrepareDialogMoveToNextPage by remember { mutableStateOf(false) }
    var btnNextEnabled by remember { mutableStateOf(false) }
    var preparingServices by remember { mutableStateOf(false) }
    // Read once on first composition, so the header keeps the index this page was opened at.
    val thisPageIndex = remember { recordModel.getCurrentPageIndex() }
    // Defaults to true when the clinic has no such setting. The value is read once and kept for as
    // long as the page stays in composition.
    val allowRecordWithoutServices = remember {
        SettingsManager.getBooleanOption(
            appCompatActivity,
            recordModel.clinicId.value,
            SettingType.AllowRecordWithoutServices,
            true
        )
    }

    // Maps ticked ids back to models in ticking order. The non-null assertions hold because ids
    // are only ever added from the loaded list or from rows built from it. An empty selection
    // never touches services, so calls made before loading return an empty list.
    val getSelectedServices = remember {
        {
            selectedServicesIds.map { id -> services!!.firstOrNull { it.id == id }!! }
        }
    }
    // Clearing the stored selection and the no-services flag before leaving means a later visit
    // restores nothing and falls back to the predefined services.
    val _onBack = remember {
        {
            recordModel.setSelectedServices(null)
            recordModel.setNoServicesFlag(false)
            onBack()
        }
    }
    // System back follows the same path as the header's back action.
    BackHandler {
        _onBack()
    }

    // Runs once per entry to the page. A negative workerId is sent as 0, so -1 becomes 0. On
    // failure services stays null, and the error text takes precedence over the loading indicator
    // below.
    LaunchedEffect(Unit) {
        try {
            val data = apiService.getServices(
                recordModel.clinicId.value,
                recordModel.doctorId.value,
                workerId = recordModel.workerId.value.coerceAtLeast(0),
                receptionKind = recordModel.getReceptionKind(),
                branchId = recordModel.branchId.value,
                serviceKind = recordModel.getServiceKind()
            )
            services = data
            // перенос сохраненных услуг в текущий список выбранных
            recordModel.selectedServices.value?.forEach {
                // Saved services that are missing from the freshly loaded list are dropped without
                // notice.
                if (data.firstOrNull { s -> s.id == it.id } != null)
                    selectedServicesIds.add(it.id)
            }
            // если ничего не выбрано, добавляем услуги с предзаданным id
            if (selectedServicesIds.isEmpty()) {
                // Predefined services are only a fallback: they are ignored when any saved service
                // was restored.
                recordModel.predefinedValues.services?.forEach {
                    if (data.firstOrNull { s -> s.id == it.id } != null)
                        selectedServicesIds.add(it.id)
                }
            }
        } catch (e: Exception) {
            servicesError = "Невозможно загрузить список услуг. Попробуйте повторить позднее."
            Log.e("ServiceSelection", e.toString())
        }
    }
    // Recomputes the visible list whenever the filter text or the loaded list changes. A service
    // matches when its name contains the filter, ignoring case. A blank filter shows everything,
    // and a list that has not loaded yet yields an empty one.
    LaunchedEffect(filter, services) {
        filtering = true
        filteredServices = services?.let {
            if (filter.isBlank()) {
                it
            } else {
                it.filter { s -> s.name.contains(filter, true) }
            }
        } ?: listOf()

        filtering = false
    }
    // проверка на необходимость предоценочной подготовки
    LaunchedEffect(selectedServicesIds.size) {
        // Keyed on the count of ticked ids. Each tick or untick changes that count by one, so
        // every change re-runs this check.
        var daysToPrepare = 0
        var serviceWithPrepare: ServiceModel? = null
        // Finds the largest day_to_prepare among the ticked services. Iterating in reverse with a
        // strict comparison sends ties to the most recently ticked service: ticking A (3 days) and
        // then B (3 days) yields B.
        getSelectedServices().reversed().forEach {
            if (it.day_to_prepare > daysToPrepare) {
                daysToPrepare = it.day_to_prepare
                serviceWithPrepare = it
            }
        }
        // Если день-до-подготовки < сколько дней осталось до даты записи, то нет необходимости в подготовке
        if (daysToPrepare > 0 && daysToPrepare >= recordModel.getDaysToReception()) {
            // The earliest allowed date is today plus daysToPrepare + 1 days. With 3 days of
            // preparation and a reception 2 days away, the warning fires and the date shown is 4
            // days from now.
            val ts = DateUtils.getCurrentDate().time +
                    (daysToPrepare + 1) * 24L * 60 * 60 * 1000
            val recordDateMin = DateTimeHelper.fromTimestamp(ts)
            // The phrase carries a details annotation with the service id only when the service
            // has a preparation message. The warning's click handler uses that annotation to open
            // the dialog; otherwise the phrase is plain text.
            needPrepareDesc = buildAnnotatedString {
                append("Процедура ${serviceWithPrepare?.name} требует проведения ")
                if (serviceWithPrepare?.message_to_prepare != null) {
                    pushStringAnnotation("details", serviceWithPrepare!!.id.toString())
                    withStyle(SpanStyle(color = Color(ContextCompat.getColor(appCompatActivity, R.color.colorPrimary)))) {
                        append("специальной подготовки")
                    }
                    pop()
                } else {
                    append("специальной подготовки")
                }
                append(". Записаться на нее можно не ранее ${recordDateMin.getWeeklyDate()}.")
            }
            needPrepare = true
            // While the warning is shown, Next stays enabled only if no reception date has been
            // chosen yet. Once a date is set in the view model, Next is disabled.
            btnNextEnabled = recordModel.selectedReceptionRecordDate.value == null
        } else {
            needPrepare = false
            // Without a warning, Next just requires at least one ticked service.
            btnNextEnabled = selectedServicesIds.isNotEmpty()
        }
    }
    // Accept leaves the page only when the dialog came from Next and Next is still enabled. When
    // the dialog came from the warning link, accepting just closes it. Dismissing never moves on.
    if (showServicePrepareDialog) {
        ServicePrepareDialog(services = needPrepareServices, onDismiss = {
            showServicePrepareDialog = false }, onAccept = {
            showServicePrepareDialog = false
            if (servicePrepareDialogMoveToNextPage && btnNextEnabled) {
                recordModel.setSelectedServices(getSelectedServices())
                onNext()
            }
        })
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 10.dp)
    ) {
        // The header gets extra vertical padding only when this is page 1.
        RecordPageHeader(
            page = thisPageIndex,
            title = stepsData.selectServices.title,
            modifier = if (thisPageIndex == 1) Modifier.padding(vertical = 16.dp) else Modifier,
            onBack = _onBack
        )
        Text(
            stepsData.selectServices.description,
            modifier = Modifier.padding(start = 15.dp, end = 15.dp, bottom = 10.dp),
            color = colorResource(R.color.colorBlackText)
        )
        // The search action only hides the keyboard, because filtering already happens as the text
        // changes through the effect keyed on filter.
        TextEdit(
            value = filter,
            onValueChange = { filter = it },
            placeholder = ComposableSingletonsServiceSelectionPage.searchPlaceholder,
            modifier = Modifier
                .padding(start = 15.dp, end = 15.dp, bottom = 16.dp),
            contentPadding = PaddingValues(10.dp),
            keyboardActions = KeyboardActions(onSearch = {
                keyboardController?.hide()
            }),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            trailingIcon = {
                if (filtering) {
                    LoadingIndicator(Modifier.size(24.dp))
                } else if (filter.isNotEmpty()) {
                    // Dropping the minimum interactive size keeps the clear button at 24 dp
                    // instead of padding it out to the touch-target minimum.
                    CompositionLocalProvider(
                        LocalMinimumInteractiveComponentSize provides Dp.Unspecified
                    ) {
                        IconButton(
                            onClick = { filter = "" },
                            modifier = Modifier.size(24.dp)
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_clear_text), contentDescription = null,
                                tint = colorResource(R.color.text_hint)
                            )
                        }
                    }
                } else {
                    Icon(
                        painter = painterResource(R.drawable.ic_search),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = colorResource(R.color.colorPrimary),
                    )
                }
            }
        )
        // Postponing is offered only when the clinic allows it and the worker is loaded with
        // onlyPrepaid false; a null worker hides the button. It stores an empty list with the
        // no-services flag set and moves on without the server check that Next performs.
        if (allowRecordWithoutServices && workerModel?.onlyPrepaid == false) {
            SecondaryButton(
                "Выбрать услугу позже",
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 16.dp),
                enabled = true,
                onClick = {
                    recordModel.setSelectedServices(emptyList())
                    recordModel.setNoServicesFlag(true)
                    onNext()
                }
            )
        }
        // Content is chosen in this order: load error, then loading, then no services at all, then
        // no filter matches, then the list.
        Box(
            modifier = Modifier.weight(0.9f),
            contentAlignment = Alignment.TopStart
        ) {
            val error = servicesError
            val loadedServices = services
            if (error != null)
                PrimaryTextError(error)
            else if (loadedServices == null)
                FullScreenLoadingIndicator()
            else if (loadedServices.isEmpty())
                PlaceholderText("Нет доступных услуг", modifier = Modifier.fillMaxSize().wrapContentSize())
            else if (filter.isNotBlank() && filteredServices.isEmpty())
                PlaceholderText("Услуги не найдены", modifier = Modifier.fillMaxSize().wrapContentSize())
            else
                CompositionLocalProvider(
                    LocalMinimumInteractiveComponentSize provides Dp.Unspecified
                ) {
                    LazyColumn(
                        modifier = Modifier
                            .padding(start = 15.dp, end = 15.dp, bottom = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))
                    ) {
                        // Rows are keyed by service id, so ticked state follows the service while
                        // the filter reshapes the list. Ticking adds the id at the end, and
                        // unticking removes it.
                        items(filteredServices, key = { it.id }) { service ->
                            ServiceItem(service, selectedServicesIds.contains(service.id)) { s, checked ->
                                if (checked) selectedServicesIds.add(s.id) else selectedServicesIds.remove(s.id)
                            }
                        }
                    }
                }
        }
        // The description is always set before needPrepare turns true and is never cleared, so it
        // is still present during the exit animation.
        AnimatedVisibility(visible = needPrepare) {
            ClickableText(
                text = needPrepareDesc!!,
                modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
                style = TextStyle(color = colorResource(R.color.colorWarning)),
                onClick = { offset ->
                    needPrepareDesc!!.getStringAnnotations("details", offset, offset).firstOrNull()?.let {
                        // Only taps inside the highlighted phrase find a details annotation, whose
                        // item is the service id as text. The dialog opens for that one service
                        // with move-on off, so accepting it only closes it.
                        val serviceId = it.item.toInt()
                        val service = services?.firstOrNull { s -> s.id == serviceId }
                        if (service != null) {
                            needPrepareServices.clear()
                            needPrepareServices.add(service)
                            showServicePrepareDialog = true
                            servicePrepareDialogMoveToNextPage = false
                        }
                    }
                },
            )
        }
        PrimaryButton(
            text = "Далее",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            isLoading = preparingServices,
            enabled = btnNextEnabled,
            onClick = {
                if (services != null) {
                    // Taps before the list loads do nothing. The selection is captured at this
                    // point, so ticks made while the request runs do not change what is sent.
                    val selectedServices = getSelectedServices()
                    preparingServices = true
                    // The coroutine runs in the composition's scope, so it is cancelled if the
                    // page leaves composition.
                    scope.launch {
                        prepareSelectedServices(
                            apiService, recordModel, selectedServices,
                            needPrepareServices, onNext, appCompatActivity,
                            { showServicePrepareDialog = it },
                            { servicePrepareDialogMoveToNextPage = it },
                            { preparingServices = it }
                        )
                    }
                }
            }
        )
    }
}

/**
 * Asks the server which extra services the ticked ones require and stores them, then moves on:
 * through ServicePrepareDialog when a ticked service needs preparation, otherwise at once.
 */
private suspend fun prepareSelectedServices(
    api: ApiService,
    recordModel: ReceptionRecordViewModel,
    selectedServices: List<ServiceModel>,
    needPrepareServices: SnapshotStateList<ServiceModel>,
    onNext: () -> Unit,
    activity: ComponentActivity,
    setShowDialog: (Boolean) -> Unit,
    setMoveToNextPage: (Boolean) -> Unit,
    setPreparing: (Boolean) -> Unit
) {
    // As in the services request, branch and worker ids below 0 are sent as 0.
    try {
        val rsp = api.prepareInternetEntryServices(
            PrepareInternetEntryServicesRequest(
                recordModel.clinicId.value,
                recordModel.branchId.value.coerceAtLeast(0),
                recordModel.workerId.value.coerceAtLeast(0),
                recordModel.doctorId.value,
                selectedServices.map { it.id }
            )
        )
        // Additional services are stored before either branch, so they remain saved even if the
        // dialog is later dismissed without accepting.
        recordModel.setAdditionalServices(rsp.additionServices)
        needPrepareServices.clear()
        // The dialog list is based on message_to_prepare alone, not on day_to_prepare. A service
        // with a message but zero preparation days still opens the dialog.
        needPrepareServices.addAll(selectedServices.filter { it.message_to_prepare != null })
        if (needPrepareServices.isNotEmpty()) {
            // The dialog's accept button stores the services and moves on.
            setMoveToNextPage(true)
            setShowDialog(true)
        } else {
            // When no ticked service needs the dialog, the selection is stored and the page moves
            // on at once.
            recordModel.setSelectedServices(selectedServices)
            onNext()
        }
    } catch (e: Exception) {
        // On failure the selection is not stored, the user stays on the page, and a long toast
        // reports the problem.
        Log.e("ServiceSelection", e.toString())
        Toast.makeText(activity, "Не удалось проверить выбранные услуги. Попробуйте повторить позднее.", Toast.LENGTH_LONG).show()
    } finally {
        // Runs on both success and failure, so the Next button always leaves its loading state.
        setPreparing(false)
    }
}
