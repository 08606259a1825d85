/*
 * Renders a scrollable profile screen for one family member. From top to bottom it shows a header,
 * read-only personal fields, the identity document, an optional DMS block, the contract block and
 * the EGISZ block. The header is a plain title on the user's own profile and a role picker for
 * anyone else. ProfileInfo holds only two pieces of its own state, the open flag of the role menu
 * and the scroll position. Every other value arrives as a parameter and every action leaves
 * through a callback, so the caller owns loading and updating. ControlsColumn, StaticTextField and
 * BasicUserInfo build the read-only form under the header.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import kotlin.text.first

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.UserEGISZStatus
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.profile.dms.DMSInfo
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.Header
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.RadioButtonGroup
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH1
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.ToolButton
import ru.jalnezo.simedpatientcommon.ui.cropDropdown
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * Column for form sections: children are spaced by the shared default_control_padding dimension
 * and aligned to the start edge.
 */
@Composable
private fun ControlsColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_control_padding)),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

/**
 * Read-only field built on TextEdit. A null text shows as an empty field, and the change callback
 * ignores input. Focus is switched off so the field cannot take focus; isError is passed straight
 * through.
 */
@Composable
private fun StaticTextField(text: String?, modifier: Modifier = Modifier, singleLine: Boolean = true, isError: Boolean = false) {
    TextEdit(text ?: "", {}, modifier.focusProperties { canFocus = false }, singleLine, readOnly = true, isError = isError)
}

/**
 * Stacks labelled read-only fields for the name parts, sex and birth date, followed by the email
 * field from UserEmailEdit.
 */
@Composable
private fun BasicUserInfo(user: UserDataModel) {
    ControlsColumn {
        Text(stringResource(R.string.surname))
        StaticTextField(user.Surname)
        Text(stringResource(R.string.name))
        StaticTextField(user.Name)
        Text(stringResource(R.string.patronimyc))
        StaticTextField(user.Patronymic)
        Text(stringResource(R.string.sex))
        // Sex comes from the first character of Gender, lowercased with the root locale. A
        // Cyrillic "м" or a Latin "m" selects male, and any other first character selects female.
        // For example, "Male" and "мужской" both give male, while "F" gives female. Gender must
        // not be empty, since first() throws on an empty string.
        RadioButtonGroup(
            listOf(R.string.sex_male, R.string.sex_female),
            value = if (user.Gender.first().toString().lowercase(Locale.ROOT) == "м" || user.Gender.first().toString().lowercase(Locale.ROOT) == "m")
                R.string.sex_male else
                R.string.sex_female
        )
        Text(stringResource(R.string.birthdate))
        StaticTextField(user.birthdateText())
        Text(stringResource(R.string.email))
        UserEmailEdit(user)
    }
}


/**
 * Что нужно для UI:
 * Основная информация: ФИО, др, пол - для установленного пациента
 * ДМС - если флаг включен (для установленного)
 * Текущий статус подтверждения контракта:
 * - неподтвержден, здесь активная кнопка подтверждения
 * - подтвержден, здесь активная кнопка просмотра, если статус документа не позволяет - кнопка загрузки документа
 */
@Composable
fun ProfileInfo(
    user: UserDataModel,
    mainUser: UserDataModel,
    identityDocument: IdentityDocument? = null,
    identityDocumentStatus: ActionStatus? = null,
    identityDocumentError: String? = null,
    isDMSEnabled: Boolean,
    isContractSigningEnabled: Boolean = false,
    isContractSigned: Boolean = false,
    isEGISZEnabled: Boolean = false,
    sendToEGISZ: Boolean? = null,
    egiszStatus: UserEGISZStatus? = null,
    egiszFileStatus: ReceptionDocumentStatus? = null,
    onShowEGISZContract: () -> Unit = {},
    contractStatus: ActionStatus? = null,
    contractFileStatus: ReceptionDocumentStatus? = null,
    contractError: String? = null,
    contractEndDate: String? = null,
    onEditDMS: (InsurancePolicy?) -> Unit = {},
    onEditIdentityDoc: () -> Unit = {},
    onRequestContract: () -> Unit = {},
    onUpdateContract: () -> Unit,
    onShowContract: () -> Unit = {},
    onUpdateEGISZ: (Boolean) -> Unit = {},
    onDeleteProfile: () -> Unit = {},
    onRoleChange: (FamilyRole) -> Unit = {},
    legalAge: Int = 0
) {
    // Open state of the role dropdown; it goes back to closed when an item is chosen or the menu
    // is dismissed.
    val expanded = remember { mutableStateOf(false) }
    val scroll = rememberScrollState()

    // Recomputed only when user or legalAge changes. With the default legalAge of 0 no age is
    // below it, so the user is never underage. With legalAge 18, a 15-year-old is underage.
    val isUnderageUser = remember(user, legalAge) { user.age < legalAge }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
        horizontalAlignment = Alignment.Start
    ) {
        Header {
            // When the shown user has the main user's PatientId, only a title appears. Any other
            // family member gets a role picker plus edit and delete buttons.
            if (user.PatientId == mainUser.PatientId) {
                TextH1(stringResource(R.string.profile))
            } else {
                ExposedDropdownMenuBox(expanded = expanded.value,
                    onExpandedChange = { expanded.value = !expanded.value },
                    modifier = Modifier.weight(0.9f)){
                    // The title shows the current role's text. If FamilyRole.fromInt returns null
                    // for the stored Role code, the Other text is shown instead. The menuAnchor
                    // modifier ties the dropdown's position and click handling to this title.
                    TextH1(
                        FamilyRole.fromInt(user.Role)?.text ?: FamilyRole.Other.text,
                        modifier = Modifier
                            .menuAnchor(MenuAnchorType.PrimaryNotEditable, true)
                            .fillMaxWidth()
                    )
                    ExposedDropdownMenu(
                        modifier = Modifier.cropDropdown(),
                        expanded = expanded.value,
                        onDismissRequest = { expanded.value = false }
                    ) {
                        // The role list offered depends on isUnderageUser: underage users get
                        // sortedUnderageOptions, everyone else sortedOptions.
                        val list =
                            if (isUnderageUser) FamilyRole.sortedUnderageOptions else FamilyRole.sortedOptions
                        list.forEach {
                            // Choosing an item closes the menu and then passes the role to
                            // onRoleChange. The title does not change by itself; it changes only
                            // when the caller passes a user with the new Role.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        it.text,
                                        fontWeight = FontWeight.Normal
                                    )
                                },
                                onClick = {
                                    expanded.value = false
                                    onRoleChange(it)
                                },
                                modifier = Modifier.background(Color.White)
                            )
                            HorizontalDivider(color = colorResource(R.color.colorLine))
                        }
                    }
                }
                Row(
                    modifier = Modifier.offset(x = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The edit button always sets the menu open rather than toggling it, so
                    // tapping it while the menu is open leaves it open.
                    ToolButton(
                        onClick = { expanded.value = true },
                        icon = painterResource(id = R.drawable.ic_edit),
                        modifier = Modifier.size(24.dp)
                    )
                    ToolButton(
                        onClick = onDeleteProfile,
                        icon = painterResource(id = R.drawable.ic_delete),
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
        }
        BasicUserInfo(user)
        Divider(Modifier.padding(0.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Setting the minimum interactive size to Unspecified stops Material3 from enlarging
            // the IconButton to its default touch target. This keeps the row sized by its heading
            // and the 24 dp icon.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                TextH3(stringResource(R.string.user_identity_doc), modifier = Modifier.weight(0.9f))
                IconButton(onClick = onEditIdentityDoc) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_edit),
                        contentDescription = "Изменить паспорт",
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // Shows the document text, or a missing-document message when the document is null. An
            // Error or InternalError status marks the field as an error.
            StaticTextField(identityDocument?.asString() ?: stringResource(R.string.user_identity_doc_missing), modifier = Modifier.weight(0.9f), singleLine = false, isError = identityDocumentStatus == ActionStatus.Error || identityDocumentStatus == ActionStatus.InternalError)

            // A Sent status shows a spinner beside the field, and Error or InternalError shows an
            // error icon. Any other status, including null, adds nothing.
            if(identityDocumentStatus == ActionStatus.Sent){
                LoadingIndicator()
            } else if(identityDocumentStatus == ActionStatus.Error || identityDocumentStatus == ActionStatus.InternalError){
                Image(painter = painterResource(id = R.drawable.ic_baseline_error_outline_24), contentDescription = null, modifier = Modifier.width(16.dp))
            }
        }


        // The DMS block, with its own leading divider, appears only when isDMSEnabled is true.
        // DMSInfo receives nothing but the onEditDMS callback.
        if (isDMSEnabled) {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Divider(Modifier.padding(0.dp))
                DMSInfo(onEditDMS)
            }
        }

        // A signed contract gets a status line and a show/load button. An unsigned one gets a
        // status message and a sign button.
        if (isContractSigningEnabled) {
            Divider(Modifier.padding(0.dp))
            TextH3(stringResource(R.string.user_contract))
            if (isContractSigned) {
                if (contractStatus == ActionStatus.Sent) {//Отправка файла
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(stringResource(R.string.sign_contract_loading))
                        LoadingIndicator()
                    }
                } else {
                        Text(
                            stringResource(R.string.sign_contract_signed) + contractEndDate?.let { " до " + DateUtils.reformatDate(it) }.orEmpty()
                        )
                    // Only the Error file status adds the small warning line asking the user to
                    // request the file again.
                    if (contractFileStatus == ReceptionDocumentStatus.Error) {
                        Text(
                            "Не удалось загрузить файл договора. Попробуйте запросить его заново.",
                            color = colorResource(R.color.colorWarning),
                            fontSize = 12.sp
                        )
                    }
                }
                Spacer(modifier = Modifier.weight(1f))
                // The label reads "show" only after the file has loaded with Success. Every other
                // status, including null and Loading, gets the "load" label.
                val buttonText = stringResource(
                    if (contractFileStatus == ReceptionDocumentStatus.Success) {
                        R.string.sign_contract_show
                    } else {
                        R.string.sign_contract_load
                    }
                )
                // The button is disabled while the contract is being sent or the file is loading.
                // The click lambda is remembered against the file status and both callbacks, so it
                // always reads the current status. Error or null calls onUpdateContract, and any
                // other status calls onShowContract. For example, Success opens the file, while
                // null requests it.
                PrimaryButton(
                    buttonText,
                    enabled = contractStatus != ActionStatus.Sent && contractFileStatus != ReceptionDocumentStatus.Loading,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = remember(contractFileStatus, onUpdateContract, onShowContract) { { if (contractFileStatus == ReceptionDocumentStatus.Error || contractFileStatus == null) onUpdateContract() else onShowContract() } }
                )
            } else {
                // Status messages for an unsigned contract; statuses not handled below show no
                // message.
                when (contractStatus) {
                    ActionStatus.Error, ActionStatus.InternalError -> {
                        PrimaryTextError(stringResource(R.string.sign_contract_error))
                        if (contractError != null)
                            PrimaryTextError(contractError)
                    }

                    ActionStatus.Sent -> {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                stringResource(R.string.sign_contract_waiting),
                                modifier = Modifier.weight(0.9f)
                            )
                            LoadingIndicator()
                        }
                    }

                    // With no status or an Invalid status, the message depends on age. If both the
                    // user and the main user are below legalAge, it says a person of legal age
                    // must sign. Otherwise it says the contract is missing. With legalAge 18, a
                    // 15-year-old whose main user is 16 gets the first message; with a 40-year-old
                    // main user, the second.
                    null, ActionStatus.Invalid -> {
                        if (user.age < legalAge && mainUser.age < legalAge)
                            PrimaryTextError(stringResource(R.string.sign_contract_need_legal_person))
                        else
                            PrimaryTextError(stringResource(R.string.user_contract_missing))

                    }

                    else -> {}
                }

                Spacer(modifier = Modifier.height(10.dp))

                // Signing needs no request in flight and at least one of the two users at or above
                // legalAge. In the 15-and-16 example the button stays disabled; with a 40-year-old
                // main user it is enabled.
                PrimaryButton(
                    text = stringResource(R.string.sign_contract_do_sign),
                    enabled = contractStatus != ActionStatus.Sent && (user.age >= legalAge || mainUser.age >= legalAge),
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onRequestContract
                )
            }

        }


        // The EGISZ block appears only when all three flags are true: the feature is on, contract
        // signing is on, and the contract is signed.
        if (isEGISZEnabled && isContractSigningEnabled && isContractSigned) {
            Divider(Modifier.padding(0.dp))
            UserEGISZInfo(
                sendToEGISZ,
                egiszStatus,
                egiszFileStatus,
                onUpdateEGISZ,
                onShowEGISZContract
            )
        }
    }
}
