package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.PaymentDialog
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.SelectPaymentMethodDialog
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.profile.dms.DMSViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.utils.DateUtils

// Экран подтверждения записи: сводка по записи, выбор способа оплаты и подтверждение.
@Composable
fun RecordConfirmationPage(
    onBack: () -> Unit,
    onRecordChainSuccess: (String) -> Unit
) {
    // The view models below are scoped to the activity, so every page of the record chain shares
    // the same instances. The cast fails if the host activity is not a ComponentActivity.
    val activity = LocalActivity.current as ComponentActivity

    // ✅ Один ReceptionRecordViewModel на всю цепочку
    val recordModel: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity)
    val userModel : UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    val createModel: CreateReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity)
    val consentModel : UserConsentViewModel = viewModel(viewModelStoreOwner = activity)
    val dmsModel : DMSViewModel = viewModel(viewModelStoreOwner = activity)
    val signDocsModel : SignDocsViewModel = viewModel(viewModelStoreOwner = activity)

    val activeUser                  by userModel.activeUser.collectAsState()
    // This is remembered without keys, so the branch is looked up once per composition entry.
    // Later changes to clinicId or branchId do not refresh it.
    val branchData = remember {
        ClinicRepository.getInstance(activity)
            .getBranch(recordModel.clinicId.value.toInt(), recordModel.branchId.value.toInt())
    }
    val date                        by recordModel.selectedReceptionRecordDate.collectAsState()
    val time                        by recordModel.selectedReceptionRecordTime.collectAsState()
    val doctor                      by recordModel.selectedDoctor.collectAsState()
    // This is kept as a State rather than a delegated value so RecordPaymentPanel can read the
    // current worker itself. isConfirmedState is handled the same way.
    val workerState = recordModel.selectedWorker.collectAsState()
    val worker                      by workerState
    val recordModelSelectedServices   by recordModel.selectedServices.collectAsState()
    val additionalServices                    by recordModel.additionalServices.collectAsState()
    val sumTotal                    by createModel.sumTotal.collectAsState()
    val sumDiscount                 by createModel.sumDiscount.collectAsState()
    val errorMessage = createModel.errorMessage.collectAsState()
    val isLoading by createModel.isLoading.collectAsState()
    val isConfirmedState = createModel.isConfirmed.collectAsState()
    val isConfirmed by isConfirmedState
    val paymentMethod by createModel.paymentMethod.collectAsState()
    val idr by createModel.idr.collectAsState()
    val servicesInfo = createModel.servicesInfo.collectAsState()
    val servicesPrices = remember { mutableStateListOf<String>() }
    val showPaymentDialog by signDocsModel.showSignDocsDialog.collectAsState()

    val paymentLater = remember { mutableStateOf(false) }
    val paymentUseDMS = remember { mutableStateOf(false) } // выбрана оплата по полису ДМС (PayByDMS)

    val useDMSPolicies = remember { SettingsManager.getBooleanOption(activity, SettingType.UseDMSPolicies) }
    val hasActiveDMSPolicy = remember { mutableStateOf<Boolean?>(null) }

    var showSelectPaymentMethodDialog = remember { mutableStateOf(false) }

    // The choice resets whenever the worker changes. A worker who takes only prepaid records
    // starts on PayNow, and any other worker starts on None.
    var selectedPaymentMethod  = remember(worker)  { mutableStateOf(if (worker?.onlyPrepaid == true) PaymentMethod.PayNow else PaymentMethod.None) }




    // The page index is read once, when the page is first composed.
    val pageIndex = remember { recordModel.getCurrentPageIndex() }

    // Each slot's time_start is joined with "; ". For example, slots 10:00 and 10:30 give
    // "<reformatted date> 10:00; 10:30".
    val dateAndTime = remember(date, time){
        val date_str = date?.let { DateUtils.reformatDate(it) } ?: ""
        val time_str = time?.let {
            val sb = StringBuilder()
            for(i in it.indices){
                sb.append(it[i].time_start)
                if(i < it.size - 1)sb.append("; ")
            }
            sb.toString()
        }
        "$date_str $time_str".trim()
    }

    var paymentStarted = remember { mutableStateOf(false) }

    val scrollState = rememberScrollState()

    // The promotion or notification statistic is sent only when its id is positive. The ids are
    // read when the lambda is called, not when it is remembered.
    val sendStatistics = remember {
        {
            if(recordModel.predefinedValues.promotionId > 0)
            {

                createModel.sendPromotionStatistics(recordModel.predefinedValues.promotionId)
            }
            if(recordModel.predefinedValues.messageId > 0){

                createModel.sendNotificationStatistics(recordModel.predefinedValues.messageId)
            }
        }
    }



    // The confirmation flags and consents are cleared before navigating back, so returning to this
    // page starts unconfirmed.
    val onBackAction = remember {
        {
            consentModel.reset()
            recordModel.userAtConfirmationPage = false
            recordModel.recordConfirmedByUser = false
            recordModel.setRecordFinished(false)
            onBack()
        }
    }

    // Системный «Назад» работает так же, как кнопка «Назад» в заголовке.
    BackHandler(onBack = onBackAction)

    // При входе на страницу инициализируем модели и сбрасываем согласия.
    LaunchedEffect(Unit) {
        // init receives both models before prepareReceptionBasket runs.
        recordModel.userAtConfirmationPage = true
        createModel.init(userModel,recordModel)
        createModel.prepareReceptionBasket()
        signDocsModel.setActiveUserMode(true)
        consentModel.reset()
    }

    // Проверяем наличие активного полиса ДМС, если опция useDMSPolicies включена.
    LaunchedEffect(activeUser) {
        if (useDMSPolicies) {
            // While there is no active user, hasActiveDMSPolicy stays null, and with
            // useDMSPolicies on that keeps the loading overlay shown.
            val user = activeUser ?: return@LaunchedEffect
            hasActiveDMSPolicy.value = dmsModel.hasActiveDMSPolicy(user.PatientId)
        }
    }

    // После создания записи (idr) подтверждаем её с подходящим способом оплаты.
    LaunchedEffect(idr) {
        // A null idr means the record has not been created yet.
        if (idr == null) return@LaunchedEffect
        recordModel.recordConfirmedByUser = true
        val services = recordModelSelectedServices
        // The check uses the list prices of the selected services, not sumDiscount. A null list
        // counts as 0.0.
        val sumServices =
                (services?.sumOf { it.price }) ?: 0.0
        if(sumServices != 0.0)
        {
            // A record without a set time is always confirmed as NoPayment, whatever the price.
            if(doctor?.recordWithoutTime != true )
            {
                // Paid, timed records with online payment on are not confirmed here unless the
                // worker requires prepayment. Their confirmation is left to the payment panel.
                if(!createModel.isOnlinePaymentEnabled) {
                    // Без онлайн-оплаты подтверждаем запись как "оплата позже".
                    createModel.confirmRecord(PaymentMethod.PayLater)
                }
                else if(worker?.onlyPrepaid == true){
                    createModel.confirmRecord(if (paymentUseDMS.value) PaymentMethod.PayByDMS else PaymentMethod.PayNow)
                }
            }
            else
                createModel.confirmRecord(PaymentMethod.NoPayment)
        }
        else
            createModel.confirmRecord(PaymentMethod.NoPayment) // услуги бесплатны или не выбраны
    }



    // После подтверждения записи завершаем цепочку или переходим к подписанию документов и оплате.
    LaunchedEffect(isConfirmed) {
        if (isConfirmed == true) {
            // The record is marked finished before branching on the method, including for None,
            // which does nothing further.
            recordModel.setRecordFinished()
            when (paymentMethod) {
                // NoPayment ends the chain without sending statistics.
                PaymentMethod.NoPayment -> {
                    onRecordChainSuccess(dateAndTime)
                }
                PaymentMethod.PayLater,
                PaymentMethod.PayByDMS -> {
                    sendStatistics()
                    onRecordChainSuccess(dateAndTime)
                }
                PaymentMethod.PayNow -> {
                    sendStatistics()
                    // The method is reset before the sign request. The sign-docs flag then raises
                    // showPaymentDialog, which leads on to payment.
                    createModel.resetPaymentMethod()
                    signDocsModel.onSignRequest()
                }
                else -> {}
            }
        }
    }

    // The panel appears only after the record exists, for a timed record with a positive amount
    // due. Prepaid-only workers get the panel through the condition at the AnimatedVisibility
    // instead.
    val isPaymentPanelVisible = idr != null &&
            worker?.onlyPrepaid != true &&
            (doctor?.recordWithoutTime != true) &&
            sumDiscount != null && sumDiscount!! > 0.0

    LaunchedEffect(isPaymentPanelVisible)
    {
        if(isPaymentPanelVisible)
        {
            // This scrolls to the bottom so the panel that just appeared is in view.
            scrollState.animateScrollTo(scrollState.maxValue)
        }
    }
    LaunchedEffect(showPaymentDialog)
    {
        // The reception order is created only when the dialog opens with both a record id and a
        // user. Otherwise nothing is sent.
        if(showPaymentDialog == true && idr != null && activeUser != null)
        {
            consentModel.createInternetReceptionOrder(activeUser!!,idr!!)
        }
    }



    // Формируем строки услуг с ценами
    LaunchedEffect(servicesInfo.value) {
        // If no services are selected, the previous lines are kept as they are. This effect reruns
        // only when servicesInfo changes.
        val currentServices = recordModelSelectedServices ?: return@LaunchedEffect
        // The list is cleared first because it is rebuilt in full on every run.
        servicesPrices.clear()
        if (servicesInfo.value.isEmpty()) {
            // Нет данных корзины — берём цены из выбранных услуг
            servicesPrices.addAll(
                currentServices.map { service ->
                    val priceText = if (service.price > 0) " - %.2f ₽".format(java.util.Locale.US, service.price)else ""
                    "${service.name}$priceText"
                }
            )
        } else {
            servicesPrices.addAll(
                servicesInfo.value.mapNotNull { serviceInfo ->
                    val service = currentServices.find { it.id == serviceInfo.servId }
                    if (service != null) {
                        // The unit price is multiplied by the count, and a null price counts as 0.
                        // For example, 500.0 × 2 gives " - 1000.00 ₽".
                        val totalPrice = (serviceInfo.price ?: 0.0) * serviceInfo.count
                        val priceText = if (totalPrice > 0) " - %.2f ₽".format(java.util.Locale.US, totalPrice)
                        else ""
                        "${service.name}$priceText"
                    } else null
                }
            )
        }
    }

    // При ошибке сбрасываем флаги оплаты.
    LaunchedEffect(errorMessage.value) {
        // This also runs on first composition and when the error clears to null. Clearing
        // paymentLater removes the loading overlay.
        paymentLater.value = false
        paymentUseDMS.value = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 10.dp)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        RecordPageHeader(pageIndex,"Подтверждение записи", null,false, onBackAction)

        Column(
            modifier = Modifier.padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
        ) {

            Column(
                modifier = Modifier
                        .shadow(
                            3.dp,
                            RoundedCornerShape(dimensionResource(R.dimen.button_border_radius))
                        )
                        .padding(start = 3.dp, end = 3.dp, top = 4.dp, bottom = 1.dp)
                        .border(
                            1.dp,
                            colorResource(R.color.colorPrimary),
                            shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius))
                        )
                        .padding(15.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp),
                horizontalAlignment = Alignment.Start

            ) {

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,

            ) {
                InfoItem("Клиника:", branchData?.name ?: "", Modifier.weight(0.7f))
                InfoItem("Дата:",dateAndTime,)
            }

            if (doctor?.recordWithoutTime == true) {
                InfoText(
                    "Для согласования времени приема с Вами свяжется администратор медицинского центра",
                    Modifier.fillMaxWidth()
                )
            }

            InfoItem("Врач:", worker?.name ?: "")
            InfoItem("Специальность:", doctor?.name ?: "")
                InfoItem("Услуги:") {
                    if (recordModelSelectedServices.isNullOrEmpty()) InfoText("Не выбраны")
                    else Column {
                        servicesPrices.forEach { InfoText(it) }
                    }
                }
            if (additionalServices != null && additionalServices!!.isNotEmpty()) {
                InfoItem("Обязательные дополнительные услуги:") {
                    Column {
                        additionalServices!!.forEach { s ->
                            val priceText = if (s.cost > 0) " - %.2f ₽".format(java.util.Locale.US, s.cost * s.count) else ""
                            InfoText("${s.name}$priceText")
                        }
                    }
                }
            }



        }

            if (sumTotal != null && sumDiscount != null) {
                // Nothing is shown when the amount due is zero.
                if (sumDiscount!! > 0.0) {
                    val priceText = "%.2f".format(java.util.Locale.US, sumDiscount)
                    // The note appears only when the discounted sum is below the total. For
                    // example, total 2000 and due 1500 give "К оплате 1500.00 ₽ (скидка 500.00
                    // ₽)".
                    val discountNote = if (sumDiscount!! < sumTotal!!) " (скидка %.2f ₽)".format(java.util.Locale.US, sumTotal!! - sumDiscount!!) else  ""
                    Text(
                        text = "К оплате $priceText ₽$discountNote",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 3.dp),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }

            if (worker?.onlyPrepaid == true) {
                InfoText(
                    "Запись к выбранному врачу возможна только при условии предоплаты",
                    Modifier.fillMaxWidth(),
                    TextAlign.Center
                )
            }

            // Текст ошибки
            errorMessage.value?.let { msg ->
                PrimaryTextError(msg)
            }


        }

        Spacer(Modifier.height(30.dp))

        Spacer(Modifier.weight(1f))

        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // Кнопка «Подтвердить» видна, пока запись не создана, врач не требует предоплаты
            // и оплата не начата; при ошибке кнопка неактивна.
            if (idr == null && worker?.onlyPrepaid != true) {
                // The button is hidden once payment has started.
                if (!paymentStarted.value)
                {
                    // This is true when there is no error. The button is disabled while an error
                    // is shown.
                    val errorValue = errorMessage.value == null
                    PrimaryButton(
                        text = "Подтвердить",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 15.dp, vertical = 0.dp),
                        isEnabled = errorValue,
                        onClick = {
                            createModel.createRecord()
                            if(doctor?.recordWithoutTime != true && sumDiscount != null && sumDiscount!! > 0.0)
                            {
                                showSelectPaymentMethodDialog.value = true
                            }
                        }
                    )
                }

            }

            // For prepaid-only workers the panel is shown even before the record exists, since the
            // confirm button is hidden for them.
            AnimatedVisibility(
                visible = isPaymentPanelVisible || worker?.onlyPrepaid == true,
                enter = slideInVertically(initialOffsetY = { it }),
                exit = slideOutVertically(targetOffsetY = { it })
            ) {
                RecordPaymentPanel(
                    pageIndex,
                    selectedPaymentMethod,
                    isConfirmedState,
                    signDocsModel,
                    workerState,
                    createModel,
                    showSelectPaymentMethodDialog,
                    paymentStarted,
                    paymentLater,
                    paymentUseDMS,
                    this
                )
            }
            // The overlay covers the whole box and swallows taps with no ripple. It shows while
            // loading, while pay-later is pending, or while the DMS policy check is unresolved.
            if (isLoading == true || paymentLater.value ||
                (useDMSPolicies && hasActiveDMSPolicy.value == null)
            ) {
                Row(
                    modifier = Modifier
                        .matchParentSize()
                        .background(Color.White.copy(alpha = 0.6f))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    LoadingIndicator(Modifier.size(40.dp))
                }
            }

        }


        if(showSelectPaymentMethodDialog.value)
        {
            // Dismissing only hides the dialog. The chosen method is stored in
            // selectedPaymentMethod, which RecordPaymentPanel reads.
            SelectPaymentMethodDialog(
                useOnlinePayment = createModel.isOnlinePaymentEnabled,
                workerOnlyPrepaid = worker?.onlyPrepaid == true,
                useDMSPolicy = useDMSPolicies,
                hasDMSPolicy = (hasActiveDMSPolicy.value == true),
                onDismiss = { showSelectPaymentMethodDialog.value = false },
                selectedPaymentMethod.value,
                onResult = { selectedPaymentMethod.value = it }
            )
        }

        if(showPaymentDialog == true) {
            // Dismissing clears the sign-docs flag, which hides this dialog.
            PaymentDialog(onDismiss = { _ ->
                signDocsModel.setShowSignDocsDialog(false)
                },
                onPayRequest = {

                    onRecordPayRequest(
                        consentModel = consentModel,
                        activity = activity,
                        recordModel = recordModel,
                        onRecordChainSuccess = onRecordChainSuccess,
                        dateAndTime = dateAndTime,
                        paymentStarted = paymentStarted
                    )

                }
            )
        }
    }
}
