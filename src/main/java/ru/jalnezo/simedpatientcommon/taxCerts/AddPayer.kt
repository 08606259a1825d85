/*
 * Builds a scrollable Compose form that collects a taxpayer's personal data, an INN and an
 * identity document, then hands them to a callback supplied by the caller. The personal and
 * document fields are edited by ProfileDataEdit and IdentityDocumentEdit, and their state lives in
 * activity-scoped view models that the confirm button validates and reads. The INN is held in
 * local Compose state. A setting decides whether the INN is mandatory or whether a valid document
 * may stand in for it. When the form leaves composition, both view models are reset.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.profile.identityDocument.IdentityDocumentEdit
import ru.jalnezo.simedpatientcommon.profile.identityDocument.IdentityDocumentEditViewModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.FormRow
import ru.jalnezo.simedpatientcommon.profile.newProfile.ProfileDataEdit
import ru.jalnezo.simedpatientcommon.profile.newProfile.ProfileDataEditViewModel
import ru.jalnezo.simedpatientcommon.ui.InfoText
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/**
 * Separator placed between the form's sections, drawn in the shared line colour.
 */
@Composable
private fun HDivider() =
    HorizontalDivider(thickness = Dp.Hairline, color = colorResource(R.color.colorLine))

/**
 * onSubmit receives the payer, the document or null, and the INN or an empty string. It runs only
 * when the button's checks pass, and it runs again on each later press that passes.
 */
@Composable
fun AddPayer(
    // В параметрах указываем вызываемую извне функцию, которая должна будет обработать введённые данные
    onSubmit: (UserDataModel, IdentityDocument?, String) -> Unit
) {
    // The activity is the view-model store owner, so this cast needs the host to be a
    // ComponentActivity; a null or different activity throws here. Any other viewModel() call with
    // the same owner and type gets the same instances.
    val context = LocalActivity.current as ComponentActivity
    // Контроллер данных пользователя
    val payerModel: ProfileDataEditViewModel = viewModel(viewModelStoreOwner = context)
    // Контроллер документа, уд. личность
    val docModel: IdentityDocumentEditViewModel = viewModel(viewModelStoreOwner = context)

    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    // ИНН
    var inn: String by remember { mutableStateOf("") }
    // Starts as true so no error shows before the first submit. Typing sets it back to true, and
    // only the button sets it to false.
    var innValid by remember { mutableStateOf(true) }
    // Read once and remembered, so a change to the setting while the form is shown takes effect
    // only when the form is composed anew.
    val innRequired = remember { SettingsManager.getBooleanOption(context, SettingType.InnIsMandatoryInTaxationRequests, false) }

    // При уходе с экрана сбрасываем данные контроллеров
    DisposableEffect(Unit) {
        // Runs once when the form leaves composition. The view models belong to the activity, so
        // without this reset they would keep the entered data until the next time this form
        // appears.
        onDispose {
            payerModel.reset()
            docModel.reset()
        }
    }

    Column(
        modifier = Modifier
            .padding(horizontal = 15.dp, vertical = 10.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
        horizontalAlignment = Alignment.Start
    ) {
        TextH3(text = "Налогоплательщик")
        InfoText(
            text = if (innRequired)
                "Укажите данные налогоплательщика: ФИО, дату рождения и ИНН."
            else
                "Укажите данные налогоплательщика: ФИО, дату рождения, а также ИНН либо данные документа, удостоверяющего личность."
        )

        // Role selection is turned off for the payer.
        ProfileDataEdit(showRoleSelect = false)

        HDivider()

        TextH3(text = "ИНН")
        if (innRequired) {
            InfoText(text = "Необходимо указать ИНН налогоплательщика.")
        }
        FormRow(
            name = "ИНН",
            showName = false,
        ) {
            // The raw input passes through numericInputFilter with 12 as its limit argument. The
            // mask only changes how the value is displayed, grouping twelve characters as 4, 6 and
            // 2. Any edit clears the error state.
            TextEdit(
                value = inn,
                onValueChange = {
                    inn = StringUtils.numericInputFilter(it, 12)
                    innValid = true
                },
                isError = !innValid,
                visualTransformation = MaskVisualTransformation("#### ###### ##"),
                placeholder = { Text("ИНН") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }

        HDivider()

        TextH3(text = "Документ, удостоверяющий личность")

        IdentityDocumentEdit()

        // All three validations run before any decision, so each one is evaluated even when
        // another has already failed. When the INN is not required, a valid document is enough on
        // its own, and the INN is sent only if validateINN accepts it, otherwise as an empty
        // string. When the INN is required, only a valid INN lets the press through, and the
        // document is still attached if it validates.
        PrimaryButton(
            text = "Подтвердить",
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                focusManager.clearFocus(true)
                keyboard?.hide()

                val isUserValid = payerModel.validate(true)
                val isInnValid = validateINN(inn)
                val isDocValid = docModel.validate()

                if ((!isInnValid && inn.isNotEmpty()) || (innRequired && inn.isEmpty())/*ИНН указан неверно либо обязателен, но не указан*/) {

                    // The field turns red when a non-empty INN fails validation, or when a
                    // required INN is left empty.
                    innValid = false

                }

                var isInputValid: Boolean

                // Если ИНН требуется:
                if(innRequired){
                    isInputValid = isInnValid
                } else { // Нет, не требуется
                    // Хотя бы одно условие должно быть истинно: ИНН валиден, либо документ валиден:
                    isInputValid = isInnValid || isDocValid
                }

                if (isUserValid && isInputValid) {
                    // Вызываем переданную в параметре функцию
                    onSubmit(
                        payerModel.getUser(),
                        if(isDocValid) docModel.getIdentityDocument() else null, // Либо содержимое документа, либо если документ не заполнен - ничего
                        if(isInnValid) inn else ""                          // Либо содержимое ИНН, либо если ИНН не заполнен - ничего
                    )
                }
            }
        )
    }
}
