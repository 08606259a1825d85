/*
 * Shows an editing form for an identity document followed by an optional SNILS number, and reports
 * both through onSubmit only after they pass validation. The SNILS text is kept in local Compose
 * state and filtered on each keystroke. It is checked only when Save is pressed, by validateSNILS.
 * The document part lives in an activity-scoped IdentityDocumentEditViewModel, which is validated
 * and read on the same press.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.profile.identityDocument.IdentityDocumentEdit
import ru.jalnezo.simedpatientcommon.profile.identityDocument.IdentityDocumentEditViewModel
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/**
 * Counts raw digits only; the dashes and space shown in the field come from the visual mask, not
 * from the stored value.
 */
private const val SNILS_LENGTH = 11

/**
 * Проверяет СНИЛС на валидность
 */
private fun validateSNILS(iian: String): Boolean {
    // Any length other than 11 fails at once, so an empty string is rejected here too.
    if (iian.length != SNILS_LENGTH) return false
    if (!iian.all { it.isDigit() }) return false

    // Safe because the previous line ensured every character is a digit.
    val digits = iian.map { it.digitToInt() }

    // Пропускаются последние два числа СНИЛС, по ним выполняется проверка
    val sum = digits.withIndex().sumOf { (index, n) -> if (index < 9) n * (9 - index) else 0 }

    // Example: for 11223344595 the first nine digits give 1·9+1·8+2·7+2·6+3·5+3·4+4·3+4·2+5·1 =
    // 95, and 95 % 101 = 95.
    val checkDigit = sum % 101

    // The tens of checkDigit must match the tenth digit and its units the eleventh, so 95 requires
    // the ending "95". A checkDigit of 100 requires "00".
    return checkDigit % 10 == digits[SNILS_LENGTH - 1] && (checkDigit / 10) % 10 == digits[SNILS_LENGTH - 2]
}

@Composable
fun FormRow(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // Lays out its children in a row, 7 dp apart and centred vertically.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * Форма для редактирования данных удостоверения личности и СНИЛС
 * @param defaultDocType Тип удостоверения, выбираемый по умолчанию
 * @param defaultDoc Значения по умолчанию для удостоверения
 * @param defaultSNILS Начальное значение СНИЛС
 * @param enabled Если false, форма заблокирована для редактирования
 */
@Composable
fun IdentityDocumentForm(
    defaultDocType: IdentityDocumentType? = IdentityDocumentType.PassportRF,
    defaultDoc: IdentityDocument? = null,
    defaultSNILS: String? = null,
    enabled: Boolean = true,
    onSubmit: (IdentityDocument, String?) -> Unit,
) {
    // The cast throws if the hosting activity is not a ComponentActivity. That activity then owns
    // the view model below.
    val context = LocalActivity.current as ComponentActivity

    // With the activity as owner, every viewModel call for this type in that activity returns this
    // same instance, and it survives recomposition.
    val docModel = viewModel<IdentityDocumentEditViewModel>(viewModelStoreOwner = context)
    val snils = remember { mutableStateOf(defaultSNILS ?: "") }
    // The stored filter function maps each raw input to the text that is actually kept.
    val snilsValidator = remember { mutableStateOf(StringUtils.createNumericInputFilter(SNILS_LENGTH)) }
    // Set only by the Save handler and cleared on any edit or clear, so the error highlight
    // disappears as soon as the user types.
    val isSNILSInvalid = remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        TextH3(stringResource(R.string.user_identity_doc))
        // A null document type falls back to the Russian passport, as the parameter's default
        // does.
        IdentityDocumentEdit(defaultDoc, defaultDocType ?: IdentityDocumentType.PassportRF, enabled = enabled)
        HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp))
        TextH3("СНИЛС")

        TextEdit(
            value = snils.value,
            onValueChange = {
                snils.value = snilsValidator.value(it)
                isSNILSInvalid.value = false
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            enabled = enabled,
            visualTransformation = MaskVisualTransformation("###-###-### ##"),
            trailingIcon = if (enabled) {
                {
                    Icon(
                        Icons.Default.Clear,
                        contentDescription = null,
                        modifier = Modifier.clickable {
                            // Clearing also resets the error, because an empty SNILS is accepted
                            // on submit.
                            snils.value = ""
                            isSNILSInvalid.value = false
                        },
                    )
                }
            } else {
                // Without the icon, a disabled form offers no way to clear the value.
                null
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            isError = isSNILSInvalid.value,
        )

        Spacer(modifier = Modifier.weight(1f))

        PrimaryButton(
            "Сохранить",
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            onClick = {
                keyboardController?.hide()
                focusManager.clearFocus()

                val isDocValid = docModel.validate()

                // SNILS могут не заполнить, поэтому проверяем его, только если он непустой
                if (snils.value.isNotEmpty() && !validateSNILS(snils.value)) {
                    // docModel.validate() has already run on the line above, so the document is
                    // validated on every press whatever the SNILS result is.
                    isSNILSInvalid.value = true
                }

                if (isDocValid && !isSNILSInvalid.value) {
                    // A blank SNILS is passed as an empty string, not null.
                    onSubmit(docModel.getIdentityDocument(), snils.value)
                }
            },
        )
    }
}
