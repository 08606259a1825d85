/*
 * Builds the last step of a reception booking chain. It has a read-only summary screen for a
 * finished Record and an interactive confirmation page that creates the record, chooses a payment
 * method, and hands off to document signing or an external payment activity. The interactive page
 * reads activity-scoped view models, so the date, time, doctor, worker and services picked on
 * earlier steps arrive as collected StateFlows. The idr and isConfirmed flows from
 * CreateReceptionRecordViewModel drive a chain of LaunchedEffects: a new idr triggers confirmation
 * with a method derived from prices and worker settings, and confirmation either finishes through
 * onRecordChainSuccess or, for PayNow, goes on to signing and payment. PaymentMethodStep and
 * SelectPaymentMethodDialog share MutableState holders with the page, so the chosen method and the
 * payment flags live in one place.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ShapeDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.PaymentDialog
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.SelectPaymentMethodDialog
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.profile.dms.DMSViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.WorkerReceptionRecordModel
import ru.jalnezo.simedpatientcommon.core.api.requests.InternetEntryBasketService
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.InternetEntryServiceInfo
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.DateTimeReceptionRecordCell
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager
import androidx.compose.animation.AnimatedVisibilityScope
import ru.jalnezo.simedpatientcommon.core.constants.PaymentType
import ru.jalnezo.simedpatientcommon.ui.PaymentButton
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.ui.graphics.Shape
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Summary of an already created record. PayByDMS and PayLater get the booked heading and a bottom
 * button from payText that reads Подтвердить. Every other method gets the payment-required heading
 * and Оплатить. The bottom button only calls returnTo.
 */
@Composable
fun RecordConfirmationPage(
    screenState: ScreenState,
    record: Record,
    returnTo: () -> Unit,
    modifier: Modifier = Modifier
) {
    SimedScaffold(
        modifier = modifier,
        screenState = screenState,
        topBar = {
            SimedTopAppBar(
                screenState = screenState,
                shadowFlow = null,
                navButton = {},
                title = { Text(text = "") },
                actions = {}
            )
        },
        bottomBar = {
            val showText = record.paymentMethod.payText()

            Button(
                text = showText,
                modifier = Modifier.fillMaxWidth(),
                onClick = returnTo
            )
        }
    ) { padding, snackbarHostState ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The two-line heading for other methods relies on Text honouring the embedded
            // newline.
            val payText = when (record.paymentMethod) {
                PaymentMethod.PayByDMS, PaymentMethod.PayLater -> "Вы записаны"
                else -> "Запись создана,\nтребуется оплата"
            }
            BoldText(
                text = payText,
                modifier = Modifier.padding(8.dp)
            )

            InfoItem(title = "Клиника", text = record.lpuName)
            InfoItem(
                title = "Пациент",
                text = "${record.lastName} ${record.firstName} ${record.middleName}"
            )
            // The coupon and the reception time go on separate lines. For example, coupon 12 gives
            // "№12" followed by receptionDateTime formatted with DateTimeFormatterHuman.
            InfoItem(
                title = "Талон",
                text = "№${record.coupon}\n${
                    record.receptionDateTime.format(DateTimeFormatterHuman)
                }"
            )
            // A blank profileName shows only division, and a blank division shows only
            // profileName. Otherwise both are joined, so division "Терапия" and profile "Терапевт"
            // give "Терапия - Терапевт". The value is recomputed only when record changes.
            val specialityName = remember(record) {
                when {
                    record.profileName.isNullOrBlank() -> record.division
                    record.division.isNullOrBlank() -> record.profileName
                    else -> "${record.division} - ${record.profileName}"
                }
            }
            InfoItem(title = "Специализация", text = specialityName)
            InfoItem(title = "Специалист", text = record.doctorName)
            InfoItem(title = "Кабинет", text = record.cabinet)

            // This condition matches the payText split, so the extra button appears only on the
            // booked variant of the screen.
            if (
                record.paymentMethod == PaymentMethod.PayByDMS || record.paymentMethod == PaymentMethod.PayLater
            ) {
                Button(
                    modifier = Modifier
                        .padding(8.dp),
                    text = "Синхронизировать с компьютером",
                    enabled = true,
                    shape = ShapeDefaults.Large,
                    onClick = {}
                )
            }
        }
    }
}

// Confirm for DMS / pay-later records, otherwise pay
private fun PaymentMethod.payText() = when (this) {
    PaymentMethod.PayByDMS, PaymentMethod.PayLater -> "Подтвердить"
    else -> "Оплатить"
}

@Composable
private fun BoldText(text: String, modifier: Modifier = Modifier) = Text(
    text = text,
    modifier = modifier,
    fontWeight = FontWeight.Bold
)

/**
 * Secondary-coloured body text. A null textAlign leaves Text's default alignment in place.
 */
@Composable
private fun InfoText(text: String, modifier: Modifier = Modifier, textAlign: TextAlign? = null) = Text(
    text = text,
    modifier = modifier,
    color = colorResource(id = R.color.colorTextSecondary),
    textAlign = textAlign
)

/**
 * Lays out a bold title above arbitrary content with 3dp between them, start-aligned. The
 * text-only overload below wraps this one.
 */
@Composable
private fun InfoItem(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        BoldText(text = title)
        content()
    }
}

/**
 * Convenience form used for most rows: the value is rendered as secondary InfoText under the
 * title.
 */
@Composable
private fun InfoItem(title: String, text: String, modifier: Modifier = Modifier) = InfoItem(
    title = title,
    modifier = modifier
) {
    InfoText(text = text)
}

// The payment method row: a prompt while no method is chosen, otherwise
// the method's icon, title and select button.
@Composable
private fun PaymentInfo(
    method: PaymentMethod,
    onClick: () -> Unit,
    enabled: Boolean
) {
    // The whole row is clickable only while no method is chosen and the step is enabled. Once a
    // method is shown, clicks go through the Выбрать TextButton instead, and the row switches to
    // the tighter padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (method == PaymentMethod.None && enabled)
                    Modifier
                        .clickable(onClick = onClick)
                        .padding(horizontal = 15.dp, vertical = 20.dp)
                else
                    Modifier.padding(start = 15.dp, top = 10.dp, end = 5.dp, bottom = 10.dp)
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (method == PaymentMethod.None) {
            Text(
                text = "Нажмите, чтобы выбрать способ оплаты",
                color = colorResource(id = R.color.placeholderText),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        } else {
            // Methods without an icon show only the title, but the 15dp spacer still keeps the
            // title indented.
            if (method.icon != null) {
                Icon(
                    painter = painterResource(id = method.icon!!),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = colorResource(id = R.color.colorPrimary)
                )
            }
            Spacer(modifier = Modifier.width(15.dp))
            Text(
                text = method.title,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            // This is the only weighted child, so it takes all the leftover width and pushes the
            // select button to the row's end whatever the 0.9f value.
            Spacer(modifier = Modifier.weight(0.9f))
            TextButton(
                onClick = onClick,
                enabled = enabled,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(id = R.color.colorPrimary),
                )
            ) {
                Text(
                    text = "Выбрать",
                    fontSize = 15.sp
                )
            }
        }

    }
}

// Экран подтверждения записи: сводка по записи, выбор способа оплаты и подтверждение.
@Composable
fun RecordConfirmationPage(
    onBack: () -> Unit,
    onRecordChainSuccess: (String) -> Unit
) {
    // The activity is the ViewModelStoreOwner for every viewModel call below, so these models are
    // the same instances the earlier booking steps used. The cast throws if the host is not a
    // ComponentActivity.
    val activity = LocalActivity.current as ComponentActivity

    // ✅ Один ReceptionRecordViewModel на всю цепочку
    val recordModel: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity)
    val userModel : UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    val createModel: CreateReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity)
    val consentModel : UserConsentViewModel = viewModel(viewModelStoreOwner = activity)
    val dmsModel : DMSViewModel = viewModel(viewModelStoreOwner = activity)
    val signDocsModel : SignDocsViewModel = viewModel(viewModelStoreOwner = activity)

    val activeUser                  by userModel.activeUser.collectAsState()
    // The branch is looked up once, with the clinic and branch ids current at first composition.
    // Later id changes are not reflected here.
    val branchData = remember {
        ClinicRepository.getInstance(activity)
            .getBranch(recordModel.clinicId.value, recordModel.branchId.value)
    }
    val date                        by recordModel.selectedReceptionRecordDate.collectAsState()
    val time                        by recordModel.selectedReceptionRecordTime.collectAsState()
    val doctor                      by recordModel.selectedDoctor.collectAsState()
    // This is kept as a State rather than a delegated value so PaymentMethodStep can read the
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
    // Display lines for the selected services; they are cleared and refilled by the LaunchedEffect
    // keyed on servicesInfo.
    val servicesPrices = remember { mutableStateListOf<String>() }
    val showPaymentDialog by signDocsModel.showSignDocsDialog.collectAsState()

    // Set when the user commits to PayLater or PayByDMS in PaymentMethodStep. While true it shows
    // the loading overlay and locks the payment step, and the errorMessage effect clears it.
    val paymentLater = remember { mutableStateOf(false) }
    // Read by the idr effect, so a record created from the DMS branch of PaymentMethodStep is
    // confirmed as PayByDMS rather than PayLater or PayNow.
    val paymentUseDMS = remember { mutableStateOf(false) } // выбрана оплата по полису ДМС (PayByDMS)

    val useDMSPolicies = remember { SettingsManager.getBooleanOption(activity, SettingType.UseDMSPolicies) }
    // Null means the policy check has not finished. With useDMSPolicies on, the overlay stays up
    // while it is null, including when there is no active user, because the check then never runs.
    val hasActiveDMSPolicy = remember { mutableStateOf<Boolean?>(null) }

    var showSelectPaymentMethodDialog = remember { mutableStateOf(false) }

    // Keyed on worker, so choosing a different worker discards any earlier dialog choice. The
    // value resets to PayNow for a prepaid-only worker and to None otherwise.
    var selectedPaymentMethod  = remember(worker)  { mutableStateOf(if (worker?.onlyPrepaid == true) PaymentMethod.PayNow else PaymentMethod.None) }




    // Read once on entry. The payment step header shows pageIndex + 1 as the following step.
    val pageIndex = remember { recordModel.getCurrentPageIndex() }

    // The date goes through DateUtils.reformatDate, and each time slot contributes its time_start
    // joined with "; ". Two slots starting 10:00 and 10:30 give "<date> 10:00; 10:30". trim
    // removes the stray space when either part is missing.
    val dateAndTime = remember(date, time){
        val date_str = date?.let { DateUtils.reformatDate(it) } ?: ""
        val time_str = time?.let {
            val sb = StringBuilder()
            for(i in it.indices){
                sb.append(it[i].time_start)
                if(i < it.size - 1)sb.append("; ")
            }
            sb.toString()
        } ?: ""
        "$date_str $time_str".trim()
    }

    // Becomes true only in openPaymentIntent once a payment intent exists. From then on the
    // Подтвердить button is hidden and the payment step is locked.
    var paymentStarted = remember { mutableStateOf(false) }

    val scrollState = rememberScrollState()

    // Remembered lambda that reads predefinedValues when invoked. Ids of zero or below are
    // skipped. It runs only for the PayLater, PayByDMS and PayNow outcomes, never for NoPayment.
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



    // Clears consents and the chain flags set on this page before navigating back, so a later
    // visit starts from an unconfirmed, unfinished record. It is remembered once and captures the
    // onBack passed at first composition.
    val onBackAction = remember {
        {
            consentModel.reset()
            recordModel.setUserAtConfirmationPage(false)
            recordModel.setRecordConfirmedByUser(false)
            recordModel.setRecordFinished(false)
            onBack()
        }
    }

    // Системный «Назад» работает так же, как кнопка «Назад» в заголовке.
    BackHandler(onBack = onBackAction)

    // При входе на страницу инициализируем модели и сбрасываем согласия.
    LaunchedEffect(Unit) {
        // Runs once when the page enters composition. The page is flagged first; createModel then
        // receives the user and record models before prepareReceptionBasket is called, and the
        // signing model is put into active-user mode.
        recordModel.setUserAtConfirmationPage(true)
        createModel.init(userModel,recordModel)
        createModel.prepareReceptionBasket()
        signDocsModel.setActiveUserMode(true)
        consentModel.reset()
    }

    // Проверяем наличие активного полиса ДМС, если опция useDMSPolicies включена.
    LaunchedEffect(activeUser) {
        if (useDMSPolicies) {
            val user = activeUser ?: return@LaunchedEffect
            // Re-runs whenever activeUser changes, so switching patient repeats the DMS policy
            // check for the new PatientId.
            hasActiveDMSPolicy.value = dmsModel.hasActiveDMSPolicy(user.PatientId)
        }
    }

    // После создания записи (idr) подтверждаем её с подходящим способом оплаты.
    LaunchedEffect(idr) {
        // idr stays null until createModel.createRecord produces a record, so nothing is confirmed
        // before that.
        if (idr == null) return@LaunchedEffect
        recordModel.setRecordConfirmedByUser(true)
        val services = recordModelSelectedServices
        // The total price of the selected services, with a null list counting as 0.0. A zero sum,
        // or a doctor with recordWithoutTime, confirms as NoPayment. Without online payment the
        // record is confirmed as PayLater or PayByDMS. With online payment, a prepaid-only worker
        // gets PayNow or PayByDMS. In the remaining case nothing is confirmed here, and the user
        // picks a method in PaymentMethodStep. Example: 500 + 0, a timed doctor, online payment on
        // and a non-prepaid worker leave the record unconfirmed and show the panel.
        val sumServices =
                (services?.sumOf { it.price }) ?: 0.0
        if(sumServices != 0.0)
        {
            if(doctor?.recordWithoutTime != true )
            {
                if(!createModel.isOnlinePaymentEnabled()) {
                    // Без онлайн-оплаты подтверждаем запись как "оплата позже" или по полису ДМС, если он выбран.
                    createModel.confirmRecord(if (paymentUseDMS.value) PaymentMethod.PayByDMS else PaymentMethod.PayLater)
                }
                else if(worker?.onlyPrepaid == true){
                    // This runs when a prepaid-only worker's record was created from
                    // PaymentMethodStep. paymentUseDMS tells apart the DMS button from the PayNow
                    // button.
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
        // Marks the chain finished, then branches on the method createModel stored during
        // confirmation. Methods not listed do nothing.
        if (isConfirmed == true) {
            recordModel.setRecordFinished()
            when (paymentMethod) {
                PaymentMethod.NoPayment -> {
                    onRecordChainSuccess(dateAndTime)
                }
                PaymentMethod.PayLater,
                PaymentMethod.PayByDMS -> {
                    sendStatistics()
                    onRecordChainSuccess(dateAndTime)
                }
                // Instead of finishing the chain, payment continues through the sign-docs flow,
                // which this page observes through showSignDocsDialog.
                PaymentMethod.PayNow -> {
                    sendStatistics()
                    createModel.resetPaymentMethod()
                    signDocsModel.onSignRequest()
                }
                else -> {}
            }
        }
    }

    // The panel needs all four conditions: a created record, a worker that is not prepaid-only, a
    // doctor with a fixed time, and a positive amount to pay. For example, sumDiscount 0.0 keeps
    // it hidden, matching the NoPayment confirmation path.
    val isPaymentPanelVisible = idr != null &&
            worker?.onlyPrepaid != true &&
            (doctor?.recordWithoutTime != true) &&
            sumDiscount != null && sumDiscount!! > 0.0

    LaunchedEffect(isPaymentPanelVisible)
    {
        if(isPaymentPanelVisible)
        {
            // Scrolls to the bottom so the panel that just slid in is visible.
            scrollState.animateScrollTo(scrollState.maxValue)
        }
    }
    LaunchedEffect(showPaymentDialog)
    {
        // When the sign-docs dialog opens for a created record and a known user, this creates the
        // internet reception order. PaymentDialog's showOrderPayment later asks consentModel for
        // the resulting payment intent.
        if(showPaymentDialog == true && idr != null && activeUser != null)
        {
            consentModel.createInternetReceptionOrder(activeUser!!,idr!!)
        }
    }



    // Формируем строки услуг с ценами
    LaunchedEffect(servicesInfo.value) {
        // Without selected services the effect returns before clearing, so old lines stay in
        // place.
        val currentServices = recordModelSelectedServices ?: return@LaunchedEffect
        servicesPrices.clear()
        // With an empty basket, prices come from the selected services, and a non-positive price
        // drops the suffix. A price of 1500.0 gives "Name - 1500.00 ₽". Locale.US forces a dot as
        // the decimal separator.
        if (servicesInfo.value.isEmpty()) {
            // Нет данных корзины — берём цены из выбранных услуг
            servicesPrices.addAll(
                currentServices.map { service ->
                    val priceText = if (service.price > 0) " - %.2f ₽".format(java.util.Locale.US, service.price)else ""
                    "${service.name}$priceText"
                }
            )
        } else {
            // Basket entries are matched to selected services by servId, and entries without a
            // match are dropped by mapNotNull. The order follows the basket, not the selection.
            servicesPrices.addAll(
                servicesInfo.value.mapNotNull { serviceInfo ->
                    val service = currentServices.find { it.id == serviceInfo.servId }
                    if (service != null) {
                        // A null price counts as 0.0, so the suffix is dropped. Price 1200.0 with
                        // count 2 gives " - 2400.00 ₽".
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
        // This also runs on first composition and whenever the message changes back to null. Any
        // change unlocks the payment step and hides the overlay that paymentLater keeps up.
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
        // The header's back button shares onBackAction with the system BackHandler.
        RecordPageHeader(pageIndex,"Подтверждение записи", Modifier,false, onBackAction)

        Column(
            modifier = Modifier.padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
        ) {

            // Modifier order builds the card: a rounded shadow, a small inset, the rounded primary
            // border, then 15dp inner padding for the content.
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
                // The date item is measured first, and as the only weighted child the clinic item
                // takes all the width that is left.
                InfoItem("Клиника:", branchData?.name ?: "", Modifier.weight(0.7f))
                InfoItem("Дата:",dateAndTime,)
            }

            // Doctors flagged recordWithoutTime book without a slot, so a note about being
            // contacted by an administrator replaces the timing detail.
            if (doctor?.recordWithoutTime == true) {
                InfoText(
                    "Для согласования времени приема с Вами свяжется администратор медицинского центра",
                    Modifier.fillMaxWidth()
                )
            }

            InfoItem("Врач:", worker?.name ?: "")
            InfoItem("Специальность:", doctor?.name ?: "")
                // Shows the placeholder when nothing is selected; otherwise it shows the price
                // lines built by the servicesInfo effect.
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

            // sumDiscount is the amount to pay, and the discount note appears only when it is
            // strictly below sumTotal. Total 1000 and discounted 850 give "К оплате 850.00 ₽
            // (скидка 150.00 ₽)". A zero amount shows no line.
            if (sumTotal != null && sumDiscount != null) {
                if (sumDiscount!! > 0.0) {
                    val priceText = "%.2f".format(java.util.Locale.US, sumDiscount)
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

        // The Box lets the loading overlay, sized with matchParentSize, cover exactly the confirm
        // button and payment step below it.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // Кнопка «Подтвердить» видна, пока запись не создана, врач не требует предоплаты
            // и оплата не начата; при ошибке кнопка неактивна.
            if (idr == null && worker?.onlyPrepaid != true) {
                // The button is disabled while an error message is present.
                if (!paymentStarted.value)
                {
                    val errorValue = errorMessage.value == null
                    // Creates the record and, when a positive sum with a timed doctor means
                    // payment will be needed, opens the method dialog straight away so the user
                    // can choose while the record is being created.
                    PrimaryButton(
                        text = "Подтвердить",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 15.dp, vertical = 0.dp),
                        enabled = errorValue,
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

            // A prepaid-only worker sees the panel even before the record exists, because for them
            // the record is created from PaymentMethodStep rather than by the confirm button.
            androidx.compose.animation.AnimatedVisibility(
                visible = isPaymentPanelVisible || worker?.onlyPrepaid == true,
                enter = slideInVertically(initialOffsetY = { it }),
                exit = slideOutVertically(targetOffsetY = { it })
            ) {
                PaymentMethodStep(
                    pageIndex = pageIndex,
                    selectedPaymentMethod = selectedPaymentMethod,
                    isConfirmed = isConfirmedState,
                    signDocsModel = signDocsModel,
                    worker = workerState,
                    model = createModel,
                    showSelectPaymentMethodDialog = showSelectPaymentMethodDialog,
                    paymentStarted = paymentStarted,
                    paymentLater = paymentLater,
                    paymentUseDMS = paymentUseDMS
                )
            }
            // The translucent layer eats clicks through a clickable without indication. It shows
            // while createModel is loading, after the user commits to pay later or DMS, or while
            // the DMS policy check is pending.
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
            // selectedPaymentMethod, which PaymentMethodStep reads.
            SelectPaymentMethodDialog(
                isOnlinePaymentEnabled = createModel.isOnlinePaymentEnabled(),
                isPrepaidOnly = worker?.onlyPrepaid == true,
                showDMSPaymentMethod = useDMSPolicies,
                isDMSPaymentEnabled = (hasActiveDMSPolicy.value == true),
                onDismiss = { showSelectPaymentMethodDialog.value = false },
                selectedPaymentMethod = selectedPaymentMethod.value,
                onSelectPaymentMethod = { selectedPaymentMethod.value = it }
            )
        }

        // Dismissing only hides the sign-docs dialog. The order payment action launches the
        // payment intent and finishes the chain.
        if(showPaymentDialog == true) {
            PaymentDialog(onDismiss = { _ ->
                signDocsModel.setShowSignDocsDialog(false)
                },
                showOrderPayment = {

                    openPaymentIntent(
                        consentModel = consentModel,
                        context = activity,
                        model = recordModel,
                        onRecordChainSuccess = onRecordChainSuccess,
                        dateAndTime = dateAndTime,
                        paymentStarted = paymentStarted
                    )

                }
            )
        }
    }
}

// Readers and writers for the record confirmation page's delegated state values,
// plus the handler that starts the payment intent and finishes the record chain.

private fun userOf(user: State<UserDataModel?>): UserDataModel? = user.value

private fun dateOf(date: State<String?>): String? = date.value

private fun timeOf(time: State<List<DateTimeReceptionRecordCell>?>): List<DateTimeReceptionRecordCell>? = time.value

private fun doctorOf(doctor: State<DoctorModel?>): DoctorModel? = doctor.value

private fun workerOf(worker: State<WorkerReceptionRecordModel?>): WorkerReceptionRecordModel? = worker.value

private fun servicesOf(services: State<List<ServiceModel>?>): List<ServiceModel>? = services.value

private fun additionalServicesOf(additionalServices: State<List<InternetEntryServiceInfo>?>): List<InternetEntryServiceInfo>? =
    additionalServices.value

private fun sumTotalOf(sumTotal: State<Double?>): Double? = sumTotal.value

private fun sumDiscountOf(sumDiscount: State<Double?>): Double? = sumDiscount.value

private fun errorMessageOf(errorMessage: State<String?>): String? = errorMessage.value

private fun isLoadingOf(isLoading: State<Boolean>): Boolean = isLoading.value

private fun isConfirmedOf(isConfirmed: State<Boolean>): Boolean = isConfirmed.value

private fun paymentMethodOf(paymentMethod: State<PaymentMethod?>): PaymentMethod? = paymentMethod.value

private fun idrOf(idr: State<Int?>): Int? = idr.value

private fun servicesInfoOf(servicesInfo: State<List<InternetEntryBasketService>?>): List<InternetEntryBasketService>? =
    servicesInfo.value

private fun showPaymentDialogOf(showPaymentDialog: State<Boolean>): Boolean = showPaymentDialog.value

private fun paymentStartedOf(paymentStarted: MutableState<Boolean>): Boolean = paymentStarted.value

private fun setPaymentStarted(paymentStarted: MutableState<Boolean>, value: Boolean) {
    paymentStarted.value = value
}

private fun paymentLaterOf(paymentLater: MutableState<Boolean>): Boolean = paymentLater.value

private fun setPaymentLater(paymentLater: MutableState<Boolean>, value: Boolean) {
    paymentLater.value = value
}

private fun paymentUseDMSOf(paymentUseDMS: MutableState<Boolean>): Boolean = paymentUseDMS.value

private fun setPaymentUseDMS(paymentUseDMS: MutableState<Boolean>, value: Boolean) {
    paymentUseDMS.value = value
}

private fun hasActiveDMSPolicyOf(hasActiveDMSPolicy: MutableState<Boolean?>): Boolean? = hasActiveDMSPolicy.value

private fun setHasActiveDMSPolicy(hasActiveDMSPolicy: MutableState<Boolean?>, value: Boolean?) {
    hasActiveDMSPolicy.value = value
}

private fun showSelectPaymentMethodDialogOf(showSelectPaymentMethodDialog: MutableState<Boolean>): Boolean =
    showSelectPaymentMethodDialog.value

private fun setShowSelectPaymentMethodDialog(showSelectPaymentMethodDialog: MutableState<Boolean>, value: Boolean) {
    showSelectPaymentMethodDialog.value = value
}

private fun selectedPaymentMethodOf(selectedPaymentMethod: MutableState<PaymentMethod?>): PaymentMethod? =
    selectedPaymentMethod.value

private fun setSelectedPaymentMethod(selectedPaymentMethod: MutableState<PaymentMethod?>, method: PaymentMethod?) {
    selectedPaymentMethod.value = method
}

private fun openPaymentIntent(
    consentModel: UserConsentViewModel,
    context: ComponentActivity,
    model: ReceptionRecordViewModel,
    onRecordChainSuccess: (date: String) -> Unit,
    dateAndTime: String,
    paymentStarted: MutableState<Boolean>
) {
    // Nothing happens when consentModel has no intent yet, and paymentStarted stays false.
    // Otherwise the step is locked, pin-lock activity is refreshed, the payment activity starts,
    // and the chain is marked finished and reported with the formatted date.
    consentModel.getPaymentIntent()?.let {
        setPaymentStarted(paymentStarted, true)
        PinLockManager.getInstance(context).updateLastActive()
        context.startActivity(it)
        model.setRecordFinished()
        onRecordChainSuccess.invoke(dateAndTime)
    }
}

// Payment-method step of the record confirmation screen: header, chosen method and the button that runs the payment.
@Composable
private fun AnimatedVisibilityScope.PaymentMethodStep(
    selectedPaymentMethod: MutableState<PaymentMethod>,
    showSelectPaymentMethodDialog: MutableState<Boolean>,
    paymentStarted: MutableState<Boolean>,
    isConfirmed: State<Boolean>,
    signDocsModel: SignDocsViewModel,
    model: CreateReceptionRecordViewModel,
    worker: State<WorkerReceptionRecordModel?>,
    paymentUseDMS: MutableState<Boolean>,
    paymentLater: MutableState<Boolean>,
    pageIndex: Int,
) {
    // The step header numbers itself one past the confirmation header.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        RecordPageHeader(
            pageIndex + 1,
            "Выберите способ оплаты",
        )
        // The selection stays open until payment has started or pay later/DMS has been committed.
        PaymentInfo(
            selectedPaymentMethod.value,
            onClick = { showSelectPaymentMethodDialog.value = true },
            enabled = !paymentStarted.value && !paymentLater.value
        )
        // Pressing the button acts on selectedPaymentMethod, which is either chosen in
        // SelectPaymentMethodDialog or preset to PayNow for prepaid-only workers.
        PaymentButton(
            text = selectedPaymentMethod.value.payText(),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            enabled = selectedPaymentMethod.value != PaymentMethod.None && !paymentStarted.value && !paymentLater.value,
            onClick = {
                when (selectedPaymentMethod.value) {
                    // For a prepaid-only worker without a confirmed record, the record is created
                    // with the DMS payment type. The idr effect then sees paymentUseDMS and
                    // confirms it as PayByDMS. Otherwise the existing record is confirmed
                    // directly.
                    PaymentMethod.PayByDMS -> {
                        paymentLater.value = true
                        paymentUseDMS.value = true
                        if (worker.value?.onlyPrepaid == true && !isConfirmed.value) {
                            model.createRecord(PaymentType.DMS)
                        } else {
                            model.confirmRecord(PaymentMethod.PayByDMS)
                        }
                    }

                    // The flag raises the overlay until the isConfirmed effect reports success or
                    // an error clears it.
                    PaymentMethod.PayLater -> {
                        paymentLater.value = true
                        model.confirmRecord(PaymentMethod.PayLater)
                    }

                    // If the record is already confirmed, signing is simply requested again. A
                    // prepaid-only worker's record is created here and then confirmed as PayNow by
                    // the idr effect when online payment is enabled. Other workers confirm the
                    // existing record as PayNow.
                    PaymentMethod.PayNow -> {
                        if (isConfirmed.value) {
                            signDocsModel.onSignRequest()
                        } else {
                            if (worker.value?.onlyPrepaid == true) {
                                model.createRecord()
                            } else {
                                model.confirmRecord(PaymentMethod.PayNow)
                            }
                        }
                    }

                    // The button is disabled for None, and NoPayment is never offered here, so
                    // these branches do nothing.
                    PaymentMethod.None, PaymentMethod.NoPayment -> {
                    }
                }
            }
        )
    }
}

/**
 * Reception time in words, e.g. "5 марта 2025, 14:30".
 */
private val DateTimeFormatterHuman: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm", Locale("ru"))

/**
 * The same snackbar host from screenState is used for the Scaffold's SnackbarHost and passed to
 * content, so snackbars raised by content appear in that host.
 */
@Composable
private fun SimedScaffold(
    modifier: Modifier = Modifier,
    screenState: ScreenState,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable (PaddingValues, SnackbarHostState) -> Unit
) {
    Scaffold(
        modifier = modifier,
        topBar = topBar,
        bottomBar = bottomBar,
        snackbarHost = { SnackbarHost(screenState.snackbarHostState) }
    ) { padding ->
        content(padding, screenState.snackbarHostState)
    }
}

/**
 * The bar casts a shadow while shadowFlow emits true; a null flow means no shadow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SimedTopAppBar(
    screenState: ScreenState,
    shadowFlow: Flow<Boolean>?,
    navButton: @Composable () -> Unit,
    title: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // A null flow is replaced by a flow of false, and the initial value is false, so the bar
    // starts without a shadow.
    val shadow by (shadowFlow ?: flowOf(false)).collectAsState(false)
    TopAppBar(
        title = title,
        modifier = Modifier.shadow(if (shadow) 4.dp else 0.dp),
        navigationIcon = navButton,
        actions = actions
    )
}

/**
 * Local Material3 button with the primary colour as its container and a single text label; the
 * shape defaults to Material's button shape.
 */
@Composable
private fun Button(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.shape,
    onClick: () -> Unit
) {
    androidx.compose.material3.Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.colorPrimary))
    ) {
        Text(text)
    }
}
