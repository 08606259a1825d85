package ru.jalnezo.simedpatientcommon.profile.identityDocument

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.VisualTransformation
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/**
 * Input rules of one identity document type: which fields are required, their exact lengths
 * (null = any), the input filters, masks, placeholders and keyboards.
 */
data class IdentityDocumentInputOptions(
    val serialRequired: Boolean = false,
    val serialLength: Int? = null,
    val numberRequired: Boolean = true,
    val numberLength: Int? = null,
    val issuedByRequired: Boolean = true,
    val issuedByLength: Int? = null,
    val issuerCodeLength: Int? = null,
    val serialVisualTransformation: VisualTransformation = VisualTransformation.None,
    val numberVisualTransformation: VisualTransformation = VisualTransformation.None,
    val serialValidator: (String) -> String,
    val numberValidator: (String) -> String,
    val issueDateValidator: (String) -> String = StringUtils.createNumericInputFilter(8),
    val issuerCodeValidator: (String) -> String = StringUtils.createNumericInputFilter(6),
    val serialPlaceHolder: (@Composable () -> Unit)? = null,
    val numberPlaceHolder: (@Composable () -> Unit)? = null,
    val serialKeyboardOptions: KeyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
    val numberKeyboardOptions: KeyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
)
