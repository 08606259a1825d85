/*
 * Builds the screen for requesting a tax certificate: the user picks a payer (and may enter an
 * INN), a patient, a year and an e-mail, then presses the button to send. All form state lives in
 * TaxationRequestViewModel as flows that the screen reads and changes through setters, and the
 * send result comes back through the status and error flows, which LaunchedEffects turn into
 * toasts and the onDone callback. When the view model asks for an identity document, a dialog
 * sends the user to the document editor. A listener on success sets a continue flag and navigates
 * back, and an effect keyed on that flag sends the request again.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.ui.text.withStyle
import java.util.Calendar
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordPageHeader
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.DropdownMenu
import ru.jalnezo.simedpatientcommon.ui.InfoText
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.ModalBottomSheetWithTextButton
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/**
 * Страница запроса на формирование справки для налоговой
 * maxYears - кол-во доступных лет справок
 * navigateToEditIdentityDoc - переход на страницу с изменением документа, удостоверяющего личность
 * navigateBack - возврат назад
 * onDone - обработчик перехода на страницу назначения, после отправки запроса
 */
@Composable
fun TaxationRequestPage(maxYears: Int = 4, navigateToEditIdentityDoc: () -> Unit, navigateBack: () -> Unit,
                        onDone: (UserDataModel?, Int) -> Unit) {
    // The three view models are taken from the activity's ViewModelStore rather than this
    // destination's, so the same instances survive the trip to the identity document page and
    // back, which the continue-request flow relies on; the cast fails if the host activity is null
    // or not a ComponentActivity.
    val context = LocalActivity.current as ComponentActivity
    val viewModel: TaxationRequestViewModel = viewModel(context)
    val userModel: UserDataViewModel = viewModel(context)
    val idViewModel : IdentityDocumentViewModel = viewModel(context)

    // Each collectAsState().value is read on every recomposition, so the locals below always hold
    // the latest flow values for this pass.
    val users = userModel.users.collectAsState().value
    val payer = viewModel.payer.collectAsState().value
    val patient = viewModel.patient.collectAsState().value
    val year = viewModel.year.collectAsState().value
    val email = viewModel.email.collectAsState().value
    val inn = viewModel.payerInn.collectAsState().value
    val error = viewModel.requestError.collectAsState().value
    val sending = viewModel.isSending.collectAsState().value
    val status = viewModel.status.collectAsState().value
    val isValidating = viewModel.hasActiveRequest.collectAsState().value
    // Local UI flag only: set false by the button when the INN is missing or invalid, and set back
    // to true on any edit of the INN field.
    var innIsValid by remember { mutableStateOf(true) }
    // Computed once per composition with no keys, so changing maxYears later has no effect. Years
    // are newest first as strings; with maxYears 4 and current year Y the list is Y, Y-1, Y-2,
    // Y-3, and maxYears 0 gives an empty list.
    val years = remember {
        val y = Calendar.getInstance()[Calendar.YEAR]
        val yearsList = ArrayList<String>(maxYears)
        for (i in 0 until maxYears) {
            yearsList.add("${y - i}")
        }
        yearsList
    }
    // Read once and remembered, with false passed as the default; it decides both the "(optional)"
    // label and whether an empty INN blocks sending.
    val innIsRequired = remember { SettingsManager.getBooleanOption(context,
        SettingType.InnIsMandatoryInTaxationRequests, false) }
    var showAddPayerDialog by remember { mutableStateOf(false) }
    // A positive value is a user id, used as the signal to show the identity document dialog and
    // passed to IdentityDocumentViewModel; payer mode only changes the dialog text.
    val setIdDocDialogForUser = viewModel.setIdForUser.collectAsState()
    val setIdDocDialogPayerMode = viewModel.setIdForPayer.collectAsState()
    val isContinueRequest = viewModel.isContinueRequest.collectAsState()

    // случай продолжения отправки запроса после изменения документа плательщика
    LaunchedEffect(isContinueRequest.value) {
        // The effect restarts whenever the flag changes, so a switch to true after the document
        // was saved sends the certificate request again without another button press.
        if (isContinueRequest.value) {
            viewModel.requestCertificate()
        }
    }
    // Keyed on status, so each new status value fires once; the same status emitted twice in a row
    // does not re-run the effect.
    LaunchedEffect(status) {
        if (status == ActionStatus.Error) {
            context.runOnUiThread {
                Toast.makeText(context,"Не удалось отправить запрос на оформление справки",
                    Toast.LENGTH_LONG).show()
            }
        } else if (status == ActionStatus.Success) {
            // Patient and year are captured before posting to the UI thread; a year that is empty
            // or not numeric becomes 0 in the onDone call.
            val payerPatient = patient
            val statusYear = year.toIntOrNull() ?: 0
            context.runOnUiThread {
                Toast.makeText(context,"Запрос на оформление справки отправлен",
                    Toast.LENGTH_LONG).show()
                onDone(payerPatient, statusYear)
            }
        }
    }
    // After the toast, the error is reset to null so that a later identical error changes the key
    // again and is shown again.
    LaunchedEffect(error) {
        if (error != null) {
            context.runOnUiThread {
                Toast.makeText(context,"Ошибка: ${error}", Toast.LENGTH_LONG).show()
                viewModel.resetError()
            }
        }
    }
    // Bottom sheet for a payer who is not one of the app's users: the AddPayer result sets the
    // payer, their document and INN in the view model at once, and the sheet closes.
    if (showAddPayerDialog) {
        ModalBottomSheet(onDismissRequest = { showAddPayerDialog = false },
            sheetState = rememberModalBottomSheetState(true),
            containerColor = Color.White) {
            AddPayer { user, doc, inn ->
                showAddPayerDialog = false
                viewModel.setPayer(user)
                viewModel.setPayerDoc(doc)
                viewModel.setPayerInn(inn)
            }
            // Extra bottom space is 15dp on API levels above Q and 40dp on Q and below, followed
            // by navigation bar padding.
            Spacer(modifier = Modifier.height(if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) 15.dp else 40.dp))
            Spacer(modifier = Modifier.navigationBarsPadding())
        }
    }
    // Confirming registers a result listener, hides the dialog and then navigates to the editor;
    // the dialog is hidden first so that it does not show again when the user returns to this
    // screen.
    if (setIdDocDialogForUser.value > 0) {
        // показать диалог изменения документа, удостоверяющего личность
        TaxationIdentityDocumentDialog(
            onDismiss = { viewModel.hideSetIdDocDialog() },
            onConfirm = {
                idViewModel.setCurrentUser(setIdDocDialogForUser.value)
                //в случае успеха необходимо продолжить отправку запроса на оформление
                idViewModel.setIdentityDocumentResultListener { resultStatus ->
                    if (resultStatus == ActionStatus.Success) {
                        // Only a successful save resumes the request; any other status leaves the
                        // flag as it was and does not navigate back.
                        viewModel.setContinueRequestCertificate(true)
                        context.runOnUiThread {
                            navigateBack()// необходимо вернуться на данный экран
                        }
                    }
                }

                viewModel.hideSetIdDocDialog()
                navigateToEditIdentityDoc()
            },
            setIdDocDialogPayerMode.value)
    }
    Column(modifier = Modifier
        .fillMaxHeight()
        .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        PageHeader(text = "Оформление справки для ФНС", showSelectUser = false)
        Column(modifier = Modifier.padding(top = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            RecordPageHeader(page = 1, title = "Выберите налогоплательщика", showGoBack = false)
            InfoText("Можно указать данные пользователя, не зарегистрированного в приложении",
                modifier = Modifier.padding(top=10.dp, start=15.dp, end=15.dp, bottom=0.dp, ))
        }
        // Payer list: registered users are set with a second argument of true, while a payer from
        // the add dialog goes through setPayer with its default; the last item opens the add-payer
        // sheet instead of choosing someone.
        DropdownMenu(payer?.FIO() ?:"", Modifier.padding(start = 15.dp, top=0.dp, end = 15.dp, bottom = 0.dp),
            "Выберите налогоплательщика", content = {closeMenu ->
                for (i in users) {
                    DropdownMenuItem(text = {
                        Text(i.FIO(), fontWeight = FontWeight.Normal)
                    },
                        modifier = Modifier.background(Color.White),
                        onClick = {
                            viewModel.setPayer(i, true)
                            closeMenu() // close dropdown menu
                        })
                }
                DropdownMenuItem(text = { Text("Добавить налогоплательщика") },
                    modifier = Modifier.background(Color.White),
                    onClick = {
                        closeMenu() // close dropdown menu
                        showAddPayerDialog = true // addition of the new record
                    })
            })
        // The INN block is shown only for a payer with a positive PatientId, that is, a registered
        // user; a payer without one shows no INN field here.
        if ((payer?.PatientId ?: 0) > 0) {
            //ИНН нужен только для зарегистрированных пользователей
            Column(modifier = Modifier.padding(start = 15.dp, top=0.dp, end = 15.dp, bottom = 0.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start) {
                Text(text = buildAnnotatedString {
                    append("Укажите ИНН налогоплательщика")
                    // The grey "(optional)" suffix is appended only when the setting does not make
                    // the INN mandatory.
                    if (!innIsRequired) {
                        withStyle(style = SpanStyle(
                            color = colorResource(R.color.colorTextThird) )) {
                            append(" (необязательно)")
                        }
                    }
                    })
                TextEdit(
                    value = inn,
                    readOnly = (payer?.PatientId ?: 0) <= 0,
                    applyInteractionSource = true,
                    onValueChange = {
                        viewModel.setPayerInn(value = StringUtils.numericInputFilter(it, 12))
                        innIsValid = true
                    },
                    isError = !innIsValid,
                    label = { Text("ИНН") },
                    contentPadding = PaddingValues(10.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    visualTransformation = MaskVisualTransformation("#### ###### ##")
                )
            }
        }
        // Patient list uses the same users as the payer list, but only registered users can be
        // chosen; no add option is offered here.
        RecordPageHeader(page = 2, title = "Выберите пациента", showGoBack = false)
        DropdownMenu(patient?.FIO() ?:"", Modifier.padding(start = 15.dp, top=0.dp,
            end = 15.dp, bottom = 0.dp), "Выберите пациента", content = {closeMenu ->
            for (i in users) {
                DropdownMenuItem(text = {
                    Text(i.FIO(), fontWeight = FontWeight.Normal)
                },
                    modifier = Modifier.background(Color.White),
                    onClick = {
                        viewModel.setPatient(i)
                        closeMenu() // close dropdown menu
                    })
            }
        })
        RecordPageHeader(page = 3, title = "Выберите год, за который оформляется справка", showGoBack = false)
        // Years come from the remembered list; the chosen string is stored as is and parsed only
        // when the Success status is handled.
        DropdownMenu(year, Modifier.padding(start = 15.dp, top=0.dp, end = 15.dp, bottom = 0.dp),
            "Выберите год", content = {closeMenu ->
            for (i in years) {
                DropdownMenuItem(text = {
                    Text(i, fontWeight = FontWeight.Normal)
                },
                    modifier = Modifier.background(Color.White),
                    onClick = {
                        viewModel.setYear(i)
                        closeMenu() // close dropdown menu
                    })
            }
        })

        FlowRow(horizontalArrangement = Arrangement.SpaceBetween) {

        }

        // The e-mail is passed to the view model unchanged; this screen does not check it.
        TextEdit(value = email, applyInteractionSource = true,
            modifier = Modifier.padding(start = 15.dp, top=0.dp, end = 15.dp, bottom = 0.dp),
            onValueChange = { viewModel.setEmail(it) },
            label = { Text("E-mail") }, contentPadding = PaddingValues(10.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))

        Spacer(modifier = Modifier
            .weight(1.0f))

        // While the view model reports an active request with the same data, the hint is shown and
        // the button below is disabled.
        AnimatedVisibility(isValidating) {
            RequestValidationTextItem()
        }

        // Order of checks on press: a required but empty INN stops here; otherwise a non-empty INN
        // must pass validateINN, and an empty optional INN counts as valid. For example, an
        // optional and empty INN goes straight to requestCertificate.
        PrimaryButton(text = "Оформить",
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp, bottom = 10.dp), isLoading = sending, enabled = !isValidating,
            onClick = {
                val isUser = (payer?.PatientId ?: 0) > 0
                //если ИНН обязательный и он не был введен то не отправляем форму
                if (innIsRequired && inn.isEmpty()) {
                    innIsValid = false
                    return@PrimaryButton
                }
                // проверяем ИНН на валидность
                innIsValid = if (inn.isEmpty()) true else validateINN(inn)
                if (innIsValid.not()) {
                    return@PrimaryButton
                }
                val reqResult = viewModel.requestCertificate()
                if (reqResult && isUser) {
                    //запрос ушел, ИНН корректный, надо обновить карточку пользователя если необходимо
                    viewModel.updatePayerInn()
                    userModel.update()
                }
        })
    }
}

/**
 * Asks to enter the identity document of the payer (payerMode) or of the patient before a
 * certificate can be requested.
 */
@Composable
private fun TaxationIdentityDocumentDialog(onDismiss: () -> Unit, onConfirm: () -> Unit, payerMode: Boolean) {
    // The text names the payer's INN or document in payer mode, and only the patient's document
    // otherwise; confirm and dismiss are passed straight through to the bottom sheet.
    ModalBottomSheetWithTextButton(
        "Оформление справки",
        if (payerMode)
            "Для оформления справки необходимо указать ИНН налогоплательщика либо сведения о его документе, удостоверяющем личность"
        else
            "Для оформления справки необходимо указать сведения о документе, удостоверяющем личность пациента",
        "Ввести документ, удостоверяющий личность",
        onDismiss,
        onConfirm
    )
}

// Подсказка: такой запрос уже отправлен и ожидает ответа
@Composable
private fun RequestValidationTextItem() {
    // Shown inside AnimatedVisibility only while hasActiveRequest is true, so it appears and
    // disappears with that flow.
    InfoText("Запрос справки с указанными данными уже отправлен в клинику. Ожидается ответ ...",
        modifier = Modifier.padding(start = 15.dp, end = 15.dp))
}
