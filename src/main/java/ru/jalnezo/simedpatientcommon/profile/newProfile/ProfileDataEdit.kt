/*
 * Builds the profile editing form: an optional family-role dropdown, surname, name and patronymic
 * fields with a no-patronymic checkbox, a birthdate field and an optional sex selector.
 * ProfileDataEdit reads each shown value and validity flag from an activity-scoped
 * ProfileDataEditViewModel as Compose state, and sends each user edit back through the model's
 * setters. The model holds the data and the UI only reflects it. FormRow lays out each field as a
 * label column and a content column, or content alone when labels are hidden. Leaving the
 * patronymic field can set sex from the patronymic, which ties those two inputs together.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.RadioButtonGroup
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.cropDropdown
import ru.jalnezo.simedpatientcommon.utils.StringUtils
import androidx.compose.ui.unit.Dp
import androidx.compose.material3.ExposedDropdownMenuBox

/**
 * Lays out one form line. With fixedWidth, the label takes 0.3 and the content 0.7 of the width
 * left after spacing, so labels line up across rows. When showName is false, the Box is the only
 * weighted child, so it fills all the remaining width: it gets the whole row rather than 70%. With
 * fixedWidth false, both parts wrap their content. The modifier is applied only to the outer Row.
 */
@Composable
fun FormRow(
    name: String,
    modifier: Modifier = Modifier,
    showName: Boolean = true,
    fixedWidth: Boolean = true,
    info: String? = null,
    content: @Composable () -> Unit
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showName) {
            Text(
                name,
                modifier = if (fixedWidth) Modifier.weight(0.3f) else Modifier
            )
        }
        Box(modifier = if (fixedWidth) Modifier.weight(0.7f) else Modifier) {
            content()
        }
    }
}

/**
 * Renders the editable profile form. The flags only change what is shown. showSexSelect hides the
 * sex radios and turns off sex inference from the patronymic. showRoleSelect hides the role
 * dropdown. showFieldNames switches between side labels and in-field placeholders and moves the
 * no-patronymic checkbox to its own row.
 */
@Composable
fun ProfileDataEdit(
    showSexSelect: Boolean = true,
    showRoleSelect: Boolean = true,
    showFieldNames: Boolean = false,
) {
    // The composable must be hosted in a ComponentActivity: the cast throws if LocalActivity is
    // null or of another type.
    val context = LocalActivity.current as ComponentActivity
    val focusManager = LocalFocusManager.current
    // The model is scoped to the activity, so each ProfileDataEdit in the same activity gets the
    // same instance, and entered data outlives this composable leaving composition.
    val model: ProfileDataEditViewModel = viewModel<ProfileDataEditViewModel>(viewModelStoreOwner = context)

    // The role menu's open state is kept locally, not in the model, so it resets when the form
    // leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // The option list is fetched once and reused on each recomposition.
    val options = remember { FamilyRole.sortedOptions}

    // Each collectAsState subscribes to one model flow and recomposes the form when it emits. The
    // is...Invalid flags only mark fields through isError and block nothing here.
    val name by model.name.collectAsState()
    val surname by model.surname.collectAsState()
    val patronymic by model.patronymic.collectAsState()
    val birthdate by model.birthdate.collectAsState()
    val sex by model.sex.collectAsState()
    val role by model.role.collectAsState()
    val isNameInvalid by model.isNameInvalid.collectAsState()
    val isSurnameInvalid by model.isSurnameInvalid.collectAsState()
    val isPatronymicInvalid by model.isPatronymicInvalid.collectAsState()
    val isBirthdateInvalid by model.isBirthdateInvalid.collectAsState()
    val isUnderage by model.isUnderage.collectAsState()
    val isNoPatronymic by model.isNoPatronymic.collectAsState()

    Column(
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (showRoleSelect) {
            FormRow("Член семьи", showName = showFieldNames) {
                // Tapping the anchor toggles the menu. Picking an item or dismissing the menu
                // closes it.
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = {
                        expanded = !expanded
                    },
                    Modifier
                        .padding(top = 7.dp)
                        .height(32.dp)
                ) {
                    // The anchor is read-only with an empty onValueChange, so the role can change
                    // only through the menu. It shows role.text from the model.
                    TextEdit(
                        value = role.text,
                        onValueChange = {},
                        Modifier
                            .menuAnchor(
                                type = MenuAnchorType.PrimaryNotEditable
                            )
                            .fillMaxWidth(),
                        readOnly = true,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                    )
                    ExposedDropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false },
                        modifier = Modifier.cropDropdown()
                    ) {
                        // Each option writes the chosen FamilyRole to the model and closes the
                        // menu. A divider follows each item, the last one included.
                        options.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.text) },
                                onClick = {
                                    model.setRole(option)
                                    expanded = false
                                },
                                modifier = Modifier.background(Color.White),
                            )
                            HorizontalDivider(color = colorResource(R.color.colorLine))
                        }
                    }
                }
            }
        }
        // Surname and name pass each keystroke straight to the model. Words capitalization
        // capitalizes each word, and ImeAction.Next moves the user on to the next field.
        FormRow(stringResource(R.string.surname), showName = showFieldNames) {
            TextEdit(
                value = surname,
                onValueChange = { model.setSurname(it) },
                isError = isSurnameInvalid,
                placeholder = if (showFieldNames) null else { { PlaceholderText(stringResource(R.string.surname)) }},
                keyboardOptions = KeyboardOptions(KeyboardCapitalization.Words, imeAction = ImeAction.Next)
            )
        }
        FormRow(stringResource(R.string.name), showName = showFieldNames) {
            TextEdit(
                value = name,
                onValueChange = { model.setName(it) },
                isError = isNameInvalid,
                placeholder = if (showFieldNames) null else { { PlaceholderText(stringResource(R.string.name)) }},
                keyboardOptions = KeyboardOptions(KeyboardCapitalization.Words, imeAction = ImeAction.Next)
            )
        }
        FormRow(stringResource(R.string.patronimyc), showName = showFieldNames) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The field is disabled while no-patronymic is checked. Its 0.9 weight leaves the
                // rest of the row to the inline checkbox and its label.
                TextEdit(
                    value = patronymic,
                    onValueChange = {
                        model.setPatronymic(it)
                    },
                    modifier = Modifier.weight(0.9f).onFocusChanged { state: FocusState ->
                        if (!state.isFocused && showSexSelect) {
                            // This runs when the field loses focus and the sex selector is shown.
                            // A true result sets male, false sets female, and a null result leaves
                            // sex unchanged. It reads the patronymic value captured at the latest
                            // composition.
                            when (StringUtils.isMalePatronymic(patronymic)) {
                                true -> {
                                    // Sex is stored as a string resource id, the same ids the
                                    // radio group offers as options, so the radios reflect this
                                    // choice.
                                    model.setSex(R.string.sex_male)
                                }

                                false -> {
                                    model.setSex(R.string.sex_female)
                                }

                                else -> {}
                            }
                        }
                    },
                    isError = isPatronymicInvalid,
                    enabled = !isNoPatronymic,
                    placeholder = if (showFieldNames) null else { { PlaceholderText(stringResource(R.string.patronimyc)) }},
                    keyboardOptions = KeyboardOptions(KeyboardCapitalization.Words, imeAction = ImeAction.Next)
                )
                // Without side labels, the checkbox sits inline after the patronymic field. With
                // labels, it moves to its own row below.
                if (!showFieldNames) {
                    Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))
                    // Providing Dp.Unspecified drops the checkbox's minimum touch-size padding so
                    // it sits tight against its label.
                    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                        Checkbox(
                            checked = isNoPatronymic,
                            onCheckedChange = {
                                model.setNoPatronymic(it)
                            },
                            colors = CheckboxDefaults.colors(checkedColor = colorResource(R.color.colorPrimary)),
                        )
                    }
                    Spacer(Modifier.width(5.dp))
                    // The label toggles the same model flag as the checkbox, with no ripple and no
                    // interaction tracking, so tapping either one has the same effect.
                    Text(
                        stringResource(R.string.no_patronymic),
                        modifier = Modifier.clickable(
                            interactionSource = null,
                            indication = null,
                            onClick = {
                                model.setNoPatronymic(!isNoPatronymic)
                            }
                        )
                    )
                }
            }
        }
        if (showFieldNames) {
            // An empty label with showName true keeps the blank 0.3 column, so the checkbox lines
            // up under the inputs rather than under the labels.
            FormRow("", showName = true) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                        Checkbox(
                            checked = isNoPatronymic,
                            onCheckedChange = {
                                model.setNoPatronymic(it)
                            },
                            colors = CheckboxDefaults.colors(checkedColor = colorResource(R.color.colorPrimary)),
                        )
                    }
                    Text(
                        stringResource(R.string.no_patronymic),
                        modifier = Modifier.clickable(
                            interactionSource = null,
                            indication = null,
                            onClick = {
                                model.setNoPatronymic(!isNoPatronymic)
                            }
                        )
                    )
                }
            }
        }
        // IntrinsicSize.Min height lets the sex radios, which fill max height, match the birthdate
        // field's height instead of stretching.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            FormRow(stringResource(R.string.birthdate), modifier = Modifier.weight(0.9f), showName = showFieldNames) {
                // The mask changes only how the entered digits are displayed, with a numeric
                // keyboard; validity comes from isBirthdateInvalid. With side labels, the
                // placeholder shows the date format, since the label already names the field.
                TextEdit(
                    value = birthdate,
                    onValueChange = { model.setBirthdate(it) },
                    modifier = Modifier,
                    visualTransformation = MaskVisualTransformation("##.##.####"),
                    isError = isBirthdateInvalid,
                    placeholder = {
                        PlaceholderText(if (showFieldNames) "дд.мм.гггг" else stringResource(R.string.birthdate))
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }
            if (showSexSelect) {
                Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))
                // Choosing a sex writes it to the model, then clears focus to drop the keyboard.
                // If the patronymic field held focus, clearing it also runs that field's focus
                // handler above.
                RadioButtonGroup(
                    options = listOf(R.string.sex_male, R.string.sex_female),
                    modifier = Modifier.fillMaxHeight(),
                    onChange = {
                        model.setSex(it)
                        focusManager.clearFocus()
                    },
                    padding = PaddingValues(8.dp, 4.dp),
                    value = sex
                )
            }
        }
        // The note slides in and out as the model's isUnderage flag changes. The age check itself
        // is done by the model.
        AnimatedVisibility(isUnderage) {
            // When side labels are shown, the empty label keeps the note aligned with the inputs.
            FormRow("", showName = showFieldNames) {
                Text(
                    text = "Добавление в профиль детей до 16 лет бесплатно",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
