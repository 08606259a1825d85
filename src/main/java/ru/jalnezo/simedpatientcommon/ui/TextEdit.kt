/*
 * A Compose text field that exposes a plain String and change callback to the caller, while
 * keeping selection and IME composition in its own remembered TextFieldValue. On each
 * recomposition the caller's text is laid over the remembered selection, and only edits that
 * change the text are reported back, so the caller alone decides the displayed text. The field
 * draws a one-pixel rounded border coloured by error, enabled and focus state, with optional
 * leading and trailing icons around a Material3 decoration box for placeholder, label and prefix.
 * A sample composable shows one centred single-line field.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

/**
 * Because the callback here ignores edits, the value stays fixed and typed characters vanish on
 * the next recomposition.
 */
@Composable
fun TestTextEdit() {
    Row(modifier = Modifier.padding(50.dp)) {
        TextEdit(
            "xsdsdsds",
            {},
            modifier = Modifier.width(150.dp),
            singleLine = true,
            isError = false,
            textAlign = TextAlign.Center
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TextEdit(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    enabled: Boolean = true,
    disabledBackgroundColor: Color = Color.LightGray,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    readOnly: Boolean = false,
    isError: Boolean = false,
    shape: Shape = TextFieldDefaults.shape,
    textAlign: TextAlign = TextAlign.Unspecified,
    prefix: @Composable (() -> Unit)? = null,
    colors: TextFieldColors = TextFieldDefaults.colors(
        focusedPlaceholderColor = Color.LightGray,
        unfocusedPlaceholderColor = Color.LightGray,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        disabledContainerColor = Color.Transparent,
        errorContainerColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent,
        errorIndicatorColor = Color.Transparent,
    ),
    placeholder: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    innerPadding: PaddingValues = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    scrollToEndOnFocus: Boolean = false,
    interactionSource: MutableInteractionSource? = null,
    label: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    backgroundColor: Color = Color.Transparent,
    // Overrides innerPadding when given.
    contentPadding: PaddingValues? = null,
    // When false, focus does not recolour the border.
    applyInteractionSource: Boolean = true,
) {

    // Remembered without keys, so only the source passed on first composition is used; a different
    // source passed later is ignored.
    val innerInteractionSource = remember { interactionSource ?: MutableInteractionSource() }
    val isFocused by innerInteractionSource.collectIsFocusedAsState()
    val defaultBorderColor = colorResource(R.color.colorPrimaryDark)
    // Checks run in priority order: error beats disabled, which beats focus. For example, a
    // focused field with isError true gets the warning colour.
    val borderColor =
        if (isError) colorResource(R.color.colorWarning)
        else if (!enabled) Color.Gray
        else if (applyInteractionSource && isFocused) colorResource(R.color.colorPrimary)
        else defaultBorderColor

    // Remembered without keys, so the starting caret is computed once. It is at the end of the
    // text when scrollToEndOnFocus is set, otherwise at 0.
    var textFieldValueState by remember {
        mutableStateOf(
            TextFieldValue(
                text = value,
                selection = if (scrollToEndOnFocus) TextRange(value.length) else TextRange.Zero
            )
        )
    }
    // Text always comes from the caller, while selection and composition come from internal state.
    // If the caller does not accept an edit, the caller's text is still what is shown.
    val textFieldValue = textFieldValueState.copy(text = value)

    // TextFieldValue clamps selection and composition to the text length. If the caller shortens
    // the text, for example a stored caret at 5 with value "abc", the copy holds caret 3, differs,
    // and is written back so the state stays in range.
    SideEffect {
        if (textFieldValue.selection != textFieldValueState.selection || textFieldValue.composition != textFieldValueState.composition) {
            textFieldValueState = textFieldValue
        }
    }

    // Last text reported through onValueChange; reset whenever the input value changes.
    var lastTextValue by remember(value) { mutableStateOf(value) }

    // Runs on first composition and whenever either flag changes, placing the caret after the
    // value current at that moment. It does nothing for read-only fields.
    LaunchedEffect(scrollToEndOnFocus, readOnly) {
        if (scrollToEndOnFocus && !readOnly) {
            textFieldValueState = TextFieldValue(value, TextRange(value.length))
        }
    }

    // Font size is fixed at 15sp. textAlign also drives the Row arrangement and Column alignment
    // below, so centring moves the whole decoration box, not just the glyphs.
    val textStyle = TextStyle.Default.copy(fontSize = 15.sp, textAlign = textAlign)

    BasicTextField(
        value = textFieldValue,
        onValueChange = {
            textFieldValueState = it
            if (lastTextValue != it.text) {
                // Caret moves and composition changes update only internal state. For example,
                // moving the caret in "abc" from 1 to 3 calls nothing, while typing "d" reports
                // "abcd" once.
                lastTextValue = it.text
                onValueChange(it.text)
            }
        },
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        interactionSource = innerInteractionSource,
    ) {
        // Border and background share the same corner radius, so the fill does not bleed past the
        // outline. Padding is applied inside both, and contentPadding replaces innerPadding when
        // given.
        Row(
            modifier = Modifier
                .border(
                    width = 1.dp,
                    color = borderColor,
                    shape = RoundedCornerShape(dimensionResource(id = R.dimen.default_border_radius))
                )
                .background(
                    if (enabled) backgroundColor else disabledBackgroundColor,
                    shape = RoundedCornerShape(dimensionResource(id = R.dimen.default_border_radius))
                )
                .padding(contentPadding ?: innerPadding),
            horizontalArrangement = if (textAlign == TextAlign.Center) Arrangement.Center else Arrangement.SpaceBetween,
            verticalAlignment = verticalAlignment
        ) {
            leadingIcon?.invoke()
            // Weight 1 gives the text column all width left over after the icons, so the icons
            // keep their natural size at the edges.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = if (textAlign == TextAlign.Center) Alignment.CenterHorizontally else Alignment.Start
            ) {
                // The outer Row already supplies the padding, so the box gets zero padding. Its
                // default container and indicator colours are transparent, so only the outer
                // border shows.
                TextFieldDefaults.DecorationBox(
                    value = value,
                    innerTextField = it,
                    enabled = enabled,
                    singleLine = singleLine,
                    visualTransformation = visualTransformation,
                    interactionSource = innerInteractionSource,
                    isError = isError,
                    placeholder = placeholder,
                    label = label,
                    prefix = prefix,
                    shape = shape,
                    colors = colors,
                    contentPadding = PaddingValues(0.dp)
                )
            }
            // Placed after the weighted column, so it always sits at the end edge of the field.
            trailingIcon?.invoke()
        }
    }
}
