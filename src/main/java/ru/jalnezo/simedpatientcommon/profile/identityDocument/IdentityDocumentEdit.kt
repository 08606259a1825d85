/*
 * Shows an editable form for an identity document whose state lives in an
 * IdentityDocumentEditViewModel owned by the hosting activity. The composable collects the model's
 * flows for the field values, the per-field invalid flags and the type-dependent input options,
 * and sends each edit back through the model's setters. A dropdown picks the document type. Serial
 * and number take their mask, placeholder and keyboard from the current input options, while the
 * issue date and issuer code use fixed masks. The starting state comes from an existing document
 * or a default type, applied in effects keyed on those arguments.
 */
package ru.jalnezo.simedpatientcommon.profile.identityDocument

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.profile.newProfile.FormRow
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.cropDropdown

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IdentityDocumentEdit(
    defaultValue: IdentityDocument? = null,
    defaultType: IdentityDocumentType = IdentityDocumentType.PassportRF,
    enabled: Boolean = true,
) {
    // Throws when there is no current activity or it is not a ComponentActivity, so the form must
    // be hosted in one.
    val context = (LocalActivity.current as ComponentActivity)
    // Scoping to the activity rather than the nearest navigation entry means every
    // IdentityDocumentEdit in the same activity shares one model. Its values also survive leaving
    // and returning to this screen.
    val model: IdentityDocumentEditViewModel = viewModel(viewModelStoreOwner = context)
    // The option list is read once and kept for as long as this composable stays in composition.
    val options = remember { IdentityDocumentType.sortedOptions }
    // Menu open state is local UI state, not held in the model, so it resets to closed whenever
    // the composable re-enters composition.
    var expanded by remember { mutableStateOf(false) }

    val type by model.type.collectAsState()
    val serial by model.serial.collectAsState()
    val number by model.number.collectAsState()
    val issuedDate by model.issuedDate.collectAsState()
    val issuedBy by model.issuedBy.collectAsState()
    val issuerCode by model.issuerCode.collectAsState()

    val isSerialInvalid by model.isSerialInvalid.collectAsState()
    val isNumberInvalid by model.isNumberInvalid.collectAsState()
    val isIssuedByInvalid by model.isIssuedByInvalid.collectAsState()
    val isIssuedDateInvalid by model.isIssuedDateInvalid.collectAsState()
    val isIssuerCodeInvalid by model.isIssuerCodeInvalid.collectAsState()

    val inputOptions by model.inputOptions.collectAsState()

    // Without an existing document, the selected type comes from defaultType
    DisposableEffect(defaultType) {
        // This reads defaultValue but is keyed only on defaultType. Changing defaultValue alone
        // therefore never reruns it, and a non-null defaultValue always suppresses the default
        // type.
        if (defaultValue == null)
            model.setType(defaultType.num)
        onDispose {}
    }

    // This reruns only when defaultValue changes by equality. Switching it back to null leaves the
    // model holding the previously loaded document.
    DisposableEffect(defaultValue) {
        if (defaultValue != null)
            model.init(defaultValue)
        onDispose {}
    }

    Column {
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { if (enabled) expanded = !expanded },
            modifier = Modifier.padding(top = 10.dp).height(32.dp),
        ) {
            // This is a read-only anchor showing the localized name of the selected type.
            // onValueChange is a no-op because the value only changes through menu clicks.
            TextEdit(
                value = stringResource(type.textId),
                onValueChange = {},
                modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                readOnly = true,
                enabled = enabled,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            )
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.cropDropdown(),
            ) {
                for (option in options) {
                    DropdownMenuItem(
                        text = { Text(stringResource(option.textId), fontWeight = FontWeight.Normal) },
                        onClick = { model.setType(option.num); expanded = false },
                        modifier = Modifier.background(Color.White),
                    )
                    // A divider follows every option, including the last one.
                    HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.colorLine))
                }
            }
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(7.dp),
            modifier = Modifier.padding(vertical = 7.dp),
        ) {
            FormRow("Серия") {
                // Mask, placeholder and keyboard come from inputOptions, which is a separate model
                // flow. This row follows whatever the model publishes there for the current type.
                TextEdit(
                    value = serial,
                    onValueChange = { model.setSerial(it) },
                    enabled = enabled,
                    visualTransformation = inputOptions.serialVisualTransformation,
                    isError = isSerialInvalid,
                    placeholder = if (enabled) inputOptions.serialPlaceHolder else null,
                    keyboardOptions = inputOptions.serialKeyboardOptions,
                )
            }

            FormRow("Номер") {
                TextEdit(
                    value = number,
                    onValueChange = { model.setNumber(it) },
                    enabled = enabled,
                    visualTransformation = inputOptions.numberVisualTransformation,
                    isError = isNumberInvalid,
                    placeholder = if (enabled) inputOptions.numberPlaceHolder else null,
                    keyboardOptions = inputOptions.numberKeyboardOptions,
                )
            }

            FormRow("Дата выдачи") {
                // A VisualTransformation only changes what is drawn. setIssuedDate receives the
                // raw typed text, not the masked display string.
                TextEdit(
                    value = issuedDate,
                    onValueChange = { model.setIssuedDate(it) },
                    enabled = enabled,
                    visualTransformation = MaskVisualTransformation("##.##.####"),
                    isError = isIssuedDateInvalid,
                    placeholder = if (enabled) {{ Text(text = "ДД.ММ.ГГГГ") }} else null,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next,
                    ),
                )
            }
        }
        Text(
            text = "Кем выдан",
            modifier = Modifier.padding(bottom = 10.dp),
        )
        // The issuing authority is free text that can span several lines. It sits outside FormRow
        // so that its label stands above the field instead of beside it.
        TextEdit(
            value = issuedBy,
            onValueChange = { model.setIssuedBy(it) },
            enabled = enabled,
            isError = isIssuedByInvalid,
            modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
            singleLine = false,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        )

        // The issuer code is only asked for Russian passports
        if (type == IdentityDocumentType.PassportRF) {
            // For any type other than PassportRF this row leaves composition. Any issuerCode
            // already in the model is kept rather than cleared.
            FormRow("Код подразделения", Modifier.padding(top = 10.dp)) {
                TextEdit(
                    value = issuerCode,
                    onValueChange = { model.setIssuerCode(it) },
                    enabled = enabled,
                    visualTransformation = MaskVisualTransformation("###-###"),
                    isError = isIssuerCodeInvalid,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = if (enabled) {{ Text(text = "000-000") }} else null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
        }
    }
}
