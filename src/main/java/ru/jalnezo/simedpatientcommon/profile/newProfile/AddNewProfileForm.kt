/*
 * Renders a Compose form that collects a new profile's names, birth date and sex, plus either a
 * family role or a read-only phone depending on the mode, and turns them into a UserDataModel. All
 * field values and error flags live in remembered state inside AddNewProfileForm. Edits clear a
 * field's error and mark the form dirty, while validateInput sets errors and clears the dirty
 * mark. Tapping the linked words in the consent line validates first; if anything changed since
 * the last validation, it passes a draft user to onRequestPersonalAgreement before opening
 * PersonalAgreementDialog. The dialog's accept and dismiss callbacks drive the consent checkbox,
 * and the confirm button works only while consent is checked and nothing has been submitted yet.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.PersonalAgreementDialog
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.RadioButtonGroup
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.cropDropdown
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/**
 * Horizontal gap of the standard control padding, placed between the birth date field and the sex
 * selector and between the consent checkbox and its text.
 */
@Composable
private fun HPadding()
{
    Spacer(Modifier.width(dimensionResource(R.dimen.default_control_padding)))
}

/**
 * Форма нового профиля
 * [phone] - телефон пользователя
 * [onSubmit] - коллбек, срабатывает при подтверждении с валидными данными
 * [onRequestPersonalAgreement] - срабатывает при запросе подтверждения СД
 * [familyMemberMode] - форма пользователя с добавленимем телефона, или родственника с выбором роли
 * [isUnderageOnly] - несовершеннолетний, ограничить выбор роли опекунством
 * [personalAgreement] - данные по СД, при неизменении данных, где требуется запросить СД (см. [onRequestPersonalAgreement])
 */
@Composable
fun AddNewProfileForm(
        familyMemberMode : Boolean = true,
        isUnderageOnly : Boolean = false,
        phone : String? = null,
        onSubmit : (UserDataModel) -> Unit = {},
        onRequestPersonalAgreement : (UserDataModel) -> Unit = {},
        personalAgreement : DocumentData? = null,
        personalAgreementError : String? = null)
{
    // The cast requires the form to be hosted in a ComponentActivity; any other or missing
    // activity makes it throw. The activity is used for the settings lookup and for showing the
    // toast.
    val context = LocalActivity.current as ComponentActivity
    var expanded by remember { mutableStateOf (false) }
    val focusManager = LocalFocusManager.current
    // Starts as FamilyRole.Other and changes only when a menu item is picked; it is read only when
    // the form is submitted.
    var role by remember { mutableStateOf(FamilyRole.Other) }
    // Computed once on the first composition, so the role list is limited to the underage options
    // when isUnderageOnly is set at that point.
    val options = remember { if (isUnderageOnly) FamilyRole.sortedUnderageOptions else FamilyRole.sortedOptions }
    var name by remember { mutableStateOf("") }
    var surname by remember { mutableStateOf("") }
    var patronymic by remember { mutableStateOf("") }
    var birthdate by remember { mutableStateOf("") }
    // Holds the string resource id of the chosen sex, not its text, so it can be compared directly
    // with the radio options and the submit mapping.
    var sex by remember { mutableIntStateOf(R.string.sex_male) }
    var ucConfirm by remember { mutableStateOf (false) }
    var isNoPatronymic by remember { mutableStateOf(false) }
    // The four error flags are set only by validateInput and cleared only by edits to their own
    // field, so an error stays visible until the user changes that field.
    var isNameInvalid by remember { mutableStateOf (false) }
    var isSurnameInvalid by remember { mutableStateOf (false) }
    var isPatronymicInvalid by remember { mutableStateOf (false) }
    var isBirthdateInvalid by remember { mutableStateOf (false) }
    // Only the linked span carries the "policy" annotation. The click handler looks that
    // annotation up by tap offset, so taps on the leading words do nothing.
    val ucString = buildAnnotatedString {
        append("Соглашаюсь на обработку ")
        pushStringAnnotation("policy", "")
        withStyle(SpanStyle(color = colorResource(R.color.colorLink))) {
            append("персональных данных")
        }
        pop()
    }
    var showPersonalAgreement by remember { mutableStateOf(false) }

    // True when any field changed since the last validation. It starts true, so the first consent
    // tap always requests an agreement for the entered data.
    var dirty by remember { mutableStateOf(true) }

    // Set on a successful submit and never reset in this form, which keeps the confirm button
    // disabled afterwards.
    var submitted by remember { mutableStateOf(false) }

    // Read once from settings. It is the age at or above which an underage-only family member is
    // rejected.
    val legalAge = remember{
        SettingsManager.getIntOption(context, SettingType.MaxAgeForLegalPersonNeeded)
    }

    // The lambda reads and writes the delegated state objects, so it sees current field values on
    // every call even though it is remembered. It marks each empty or unparsable field invalid and
    // clears dirty. It returns true only when no error flag is set, including flags from earlier
    // calls that edits have not yet cleared.
    val validateInput = remember(familyMemberMode, isUnderageOnly, context) {
        {
            if (name.isEmpty())
                isNameInvalid = true

            if (surname.isEmpty())
                isSurnameInvalid = true

            // An empty patronymic is accepted only while the no-patronymic option is checked.
            if (patronymic.isEmpty() && !isNoPatronymic)
                isPatronymicInvalid = true

            // Passing allowFuture = false makes a birth date later than today fail here, so it is
            // flagged the same way as a malformed one.
            val dt = DateUtils.validateDate(birthdate, allowFuture = false)

            if (dt == null)
                isBirthdateInvalid = true
            else if (familyMemberMode && isUnderageOnly)
            {
                // The age limit applies only to an underage-only family member, and a throwaway
                // model holding the parsed date supplies getAge. For example, with legalAge 18, an
                // age of 17 passes, while an age of 18 sets the error and shows the toast.
                val tmpuser = UserDataModel()
                tmpuser.Birthdate = dt
                isBirthdateInvalid = tmpuser.getAge() >= legalAge

                if (isBirthdateInvalid)
                {
                    // Posts the toast through the activity's UI thread.
                    context.runOnUiThread {
                        Toast.makeText(
                            context,
                            "Пользователь должен быть несовершеннолетним",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            // Cleared even when validation fails. The consent handler captures the earlier value
            // before calling this lambda.
            dirty = false

            !(isNameInvalid || isSurnameInvalid || isPatronymicInvalid || isBirthdateInvalid)
        }
    }

    if (showPersonalAgreement)
    {
        // Accepting checks the consent box and dismissing unchecks it, so the confirm button's
        // enabled state follows the dialog outcome. onHide only closes the dialog.
        PersonalAgreementDialog(
                personalAgreement,
                personalAgreementError,
                onDismiss = { ucConfirm = false },
                onAccept = { ucConfirm = true },
                onHide = { showPersonalAgreement = false }
        )
    }

    Column (verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_control_padding)),
            horizontalAlignment = Alignment.CenterHorizontally ) {
        // Family member mode shows a role picker. Otherwise the form shows the given phone,
        // read-only.
        if (familyMemberMode)
        {
            ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = { expanded = !expanded },
                    modifier = Modifier
                        .padding(top = 7.dp)
                        .height(32.dp)
            ) {
                // A read-only anchor that shows the current role's text. Its value-change callback
                // is empty because the role is set only from menu items.
                TextEdit(
                        role.text, {},
                        modifier = Modifier
                            .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                            .fillMaxWidth(),
                        readOnly = true,
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(
                                    expanded
                            )
                        }
                )
                ExposedDropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false },
                        modifier = Modifier.cropDropdown()
                ) {
                    // Each option gets a white item followed by a divider. Picking one closes the
                    // menu and stores that option as the role.
                    options.forEach { selectionOption ->
                        DropdownMenuItem(
                                text = { Text(text = selectionOption.text, fontWeight = FontWeight.Normal) },
                                onClick = {
                                    expanded = false
                                    role = selectionOption
                                },
                                modifier = Modifier.background(Color.White)
                        )
                        HorizontalDivider(color = colorResource(R.color.colorLine))
                    }
                }
            }
        }
        else
        {
            // A null phone shows an empty field. The mask changes only how the value is displayed,
            // and the field cannot be edited.
            TextEdit(
                    value = phone ?: "",
                    onValueChange = {},
                    visualTransformation = MaskVisualTransformation("+7 (###) ###-##-##"),
                    readOnly = true,
            )
        }

        // Each name field passes input through StringUtils.letterInputFilter and clears its own
        // error once the value is non-empty. It also marks the form dirty, so the next consent tap
        // requests a new agreement.
        TextEdit(
                value = surname,
                onValueChange = {
                    surname = StringUtils.letterInputFilter(it)
                    if (surname.isNotEmpty())
                        isSurnameInvalid = false
                    dirty = true
                },
                placeholder = AddNewProfileFormSingletons.surnamePlaceholder,
                isError = isSurnameInvalid,
                keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        imeAction = ImeAction.Next
                ),
        )

        TextEdit(
                value = name,
                isError = isNameInvalid,
                onValueChange = {
                    name = StringUtils.letterInputFilter(it)
                    if (name.isNotEmpty())
                        isNameInvalid = false
                    dirty = true
                },
                placeholder = AddNewProfileFormSingletons.namePlaceholder,
                keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        imeAction = ImeAction.Next
                ),
        )

        Row (horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically){
            TextEdit(
                    value = patronymic,
                    modifier = Modifier
                        .weight(0.90f)
                        .onFocusChanged {
                            // When focus leaves the patronymic field, sex is inferred from the
                            // patronymic. A true result picks male, false picks female and null
                            // keeps the current choice.
                            if (!it.isFocused)
                            {
                                val male = StringUtils.isMalePatronymic(patronymic)
                                if (male == true)
                                    sex = R.string.sex_male
                                else if (male == false)
                                    sex = R.string.sex_female
                            }
                        },
                    isError = isPatronymicInvalid,
                    enabled = !isNoPatronymic,
                    onValueChange = {
                        patronymic = StringUtils.letterInputFilter(it)
                        if (patronymic.isNotEmpty())
                            isPatronymicInvalid = false
                        dirty = true
                    },
                    placeholder = AddNewProfileFormSingletons.patronymicPlaceholder,
                    keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Words,
                            imeAction = ImeAction.Next
                    ),
            )

            Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))
            // Dropping the minimum interactive size removes the extra touch-target padding around
            // the checkbox, so it sits close to its label.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                // Checking clears the patronymic and its error. Unchecking does not restore the
                // earlier text.
                Checkbox(
                        checked = isNoPatronymic,
                        onCheckedChange = {
                            isNoPatronymic = it
                            dirty = true
                            if (it)
                            {
                                patronymic = ""
                                isPatronymicInvalid = false
                            }
                                          },
                        colors = CheckboxDefaults.colors(checkedColor = colorResource(R.color.colorPrimary))
                )
            }
            Spacer(Modifier.width(5.dp))
            // The label toggles the same flag as the checkbox and clears the patronymic the same
            // way, so either one can be used.
            Text(
                    text = stringResource(R.string.no_patronymic),
                    modifier = Modifier.clickable {
                        isNoPatronymic = !isNoPatronymic
                        if (isNoPatronymic)
                        {
                            patronymic = ""
                            isPatronymicInvalid = false
                        }
                        dirty = true
                    }
            )
        }

        Row (modifier = Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
        )
        {
            // Input is kept to at most eight digits and shown through the ##.##.#### mask; for
            // example, typing 01022010 displays as 01.02.2010.
            TextEdit(
                    value = birthdate,
                    modifier = Modifier.weight(0.90f),
                    isError = isBirthdateInvalid,
                    onValueChange = {
                        birthdate = StringUtils.numericInputFilter(it, maxDigit = 8)
                        if (birthdate.isNotEmpty())
                            isBirthdateInvalid = false
                        dirty = true
                    },
                    placeholder = AddNewProfileFormSingletons.birthdatePlaceholder,
                    visualTransformation = MaskVisualTransformation("##.##.####"),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )

            HPadding()

            // Choosing a sex stores its resource id, clears focus and marks the form dirty.
            RadioButtonGroup(
                    options = listOf(R.string.sex_male, R.string.sex_female),
                    onChange = {
                        sex = it
                        focusManager.clearFocus()
                        dirty = true
                    },
                    padding = PaddingValues(8.dp, 4.dp),
                    modifier = Modifier.fillMaxHeight(),
                    value = sex
            )
        }

        Row (modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = dimensionResource(R.dimen.default_control_padding)),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically){
            // Toggling this checkbox directly neither marks the form dirty nor opens the dialog;
            // it only gates the confirm button.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                Checkbox(
                        checked = ucConfirm,
                        onCheckedChange = {
                            ucConfirm = it
                            focusManager.clearFocus()
                                          },
                        colors = CheckboxDefaults.colors(checkedColor = colorResource(R.color.colorPrimary))
                )
            }
            HPadding()
            // Uses the same annotated string that is built on every composition, so the offset
            // lookup matches the displayed text.
            ClickableText(
                    text = ucString,
                    style = TextStyle(fontSize = 15.sp),
                    onClick = { offset ->
                        val str = ucString.getStringAnnotations("policy", offset, offset).firstOrNull()
                        if (str != null)
                        {
                            // dirty must be read before validateInput, which resets it to false.
                            // Read afterwards, it would always skip the new agreement request.
                            val dirtyTemp = dirty
                            // With invalid input the dialog stays closed and the error flags
                            // remain shown.
                            if (!validateInput())
                                return@ClickableText

                            // Данные изменились - сначала запрашиваем соглашение для новых данных
                            if (dirtyTemp)
                            {
                                // The draft user title-cases the first character of each name and
                                // stores a blank patronymic as empty. It sets gender to "муж" or
                                // "жен" and parses the birth date with the "yyyy-MM-dd" pattern
                                // and allowFuture false.
                                val tmpuser = UserDataModel ()
                                tmpuser.Name = name.replaceFirstChar {
                                    it.titlecase()
                                }
                                tmpuser.Surname = surname.replaceFirstChar {
                                    it.titlecase()
                                }
                                tmpuser.Patronymic = if (patronymic.isNotBlank())
                                    patronymic.replaceFirstChar {
                                        it.titlecase()
                                    }
                                else
                                    ""
                                tmpuser.Gender = if (sex == R.string.sex_male) "муж" else "жен"
                                tmpuser.Birthdate = DateUtils.validateDate(birthdate, "yyyy-MM-dd", false)
                                // The callback runs before the dialog opens. The dialog then shows
                                // whatever personalAgreement and personalAgreementError the caller
                                // passes in.
                                onRequestPersonalAgreement(tmpuser)
                                showPersonalAgreement = true
                            }
                            else
                                showPersonalAgreement = true
                        }
                    }
            )
        }

        // A successful validation sets submitted before building the model, so the button disables
        // and a second tap cannot submit again. The submitted model maps gender to "M" or "W",
        // takes the role's type and sets Phone only when a phone was given.
        PrimaryButton(
                text = stringResource(R.string.confirm),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 15.dp),
                enabled = ucConfirm && !submitted,
                onClick = {
                    if (!validateInput())
                        return@PrimaryButton

                    submitted = true

                    val tmpuser = UserDataModel()
                    tmpuser.Name = name.replaceFirstChar {
                        // Only the first character is title-cased; the rest of each name keeps
                        // what the input filter produced.
                        it.titlecase()
                    }
                    tmpuser.Surname = surname.replaceFirstChar {
                        it.titlecase()
                    }
                    tmpuser.Patronymic = if (patronymic.isNotBlank())
                        patronymic.replaceFirstChar {
                            it.titlecase()
                        }
                    else
                        ""
                    tmpuser.Birthdate = DateUtils.validateDate(birthdate, "yyyy-MM-dd")
                    tmpuser.Gender = if (sex == R.string.sex_male) "M" else "W"
                    tmpuser.Role = role.type
                    if (phone != null)
                        tmpuser.Phone = phone

                    onSubmit(tmpuser)
                },
        )
    }
}
