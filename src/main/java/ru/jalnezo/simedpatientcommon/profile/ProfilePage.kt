/*
 * Renders the profile screen: a header with a logout button, an optional identity-document banner,
 * the main user's row, the family list and a delete-profile button. ProfilePage takes three view
 * models scoped to the hosting activity and reads the main user, the user list, the banner flag
 * and a countdown of seconds during which a new code request is blocked. Deleting a profile takes
 * two steps. A local confirmation dialog sets a flag that opens the phone-confirmation dialog, and
 * only that dialog's success callback reaches onProfileDeleted. The smaller composables here only
 * draw what they are given and pass clicks up.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.AddUserMode
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.mainScreen.banners.IdentityDocumentBanner
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PageHeaderDefaultPaddings
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.SecondaryBoldText
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.TextH4
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect

/**
 * Draws a 44dp circle holding the user's initials, or a shimmer placeholder of the same size and
 * shape while the user is still null.
 */
@Composable
fun UserAvatar(
    user: UserDataModel?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null
) {
    // A null user means the data has not loaded yet, so only the placeholder is drawn and onClick
    // is ignored.
    if (user == null) {
        Box(
            modifier = modifier
                .size(44.dp)
                .clip(CircleShape)
                .shimmerEffect()
        )
    } else {
        // The click handler is attached only when onClick is given and enabled is true. A disabled
        // avatar gets the disabled colour and cannot be clicked even if a handler is passed.
        val newModifier =
            modifier
                .size(44.dp)
                .let {
                    if (onClick != null && enabled)
                        it.clickable { onClick() }
                    else
                        it
                }

        ElevatedCard(
            modifier = newModifier,
            shape = CircleShape,
            colors = CardDefaults.elevatedCardColors(
                containerColor = colorResource(if (enabled) R.color.colorPrimary else R.color.colorDisabled),
                contentColor = colorResource(R.color.colorWhite)
            )
        ) {
            // Both Name and Surname must be non-empty, because first() throws on an empty string.
            // For example, Name "anna" and Surname "lee" give "AL".
            val text =
                "${user.Name.first().uppercaseChar()}${user.Surname.first().uppercaseChar()}"
            Text(
                text = text,
                modifier = Modifier
                    .fillMaxSize()
                    .wrapContentHeight(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * One row of the family list: the full name, plus an error icon for unauthorized users, with the
 * role and birth date on the line below. Tapping anywhere in the column calls onClick.
 */
@Composable
internal fun FamilyMemberItem(user: UserDataModel, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clickable { onClick() }
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The 0.9 weight keeps the name from taking the whole row, so there is room left for
            // the icon on the right.
            TextH4(user.FIO(), Modifier.weight(0.9f))
            // The icon appears only when IsAuthorized is false, and it has no content description.
            if (!user.IsAuthorized) {
                Image(
                    painter = painterResource(id = R.drawable.ic_baseline_error_outline_24),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 1.dp)
                        .width(16.dp)
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // There are two fallbacks. A null Role is looked up as Other's type, and if fromInt
            // returns null for an unknown code, Other's text is shown instead.
            val role = FamilyRole.fromInt(user.Role ?: FamilyRole.Other.type)
            val text = role?.let { it.text } ?: FamilyRole.Other.text
            SecondaryText(text)
            SecondaryText(user.birthdateText())
        }
    }
}

/**
 * The main user's block: the name, birth date and optional phone on the left, and the avatar on
 * the right. A tap on the row and a tap on the avatar go to separate callbacks.
 */
@Composable
private fun MainUserItem(user: UserDataModel, onClick: () -> Unit = {}, onAvatarClick: (()->Unit)? = null) {
    Row(
        modifier = Modifier
            .clickable { onClick() }
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier
                .weight(0.9f)
                .padding(end = 7.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start
        ) {
            TextH4(user.FIO())
            // The two columns act as a label/value grid. The left column holds the birth date and
            // the phone label, and the right column holds a blank line and then the phone value.
            // The blank line keeps the value level with its label.
            Row(
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    SecondaryText(user.birthdateText())
                    // The phone label is shown only when Phone is neither null nor empty, the same
                    // test used for the value, so the two rows always appear together.
                    if (!user.Phone.isNullOrEmpty()) {
                        SecondaryText(stringResource(R.string.comm_phone))
                    }
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    SecondaryText("")
                    if (!user.Phone.isNullOrEmpty()) {
                        // The +7 prefix is added only when it is missing. For example,
                        // "9001234567" becomes "+79001234567", while "+79001234567" is shown
                        // unchanged.
                        val phone =
                            if (user.Phone.startsWith("+7")) user.Phone else "+7${user.Phone}"
                        SecondaryBoldText(phone)
                    }
                }
            }
        }

        // The intrinsic maximum height makes this column as tall as its content, and the avatar
        // sits at its end edge.
        Column(
            modifier = Modifier
                .height(IntrinsicSize.Max),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.End
        ) {
            // The avatar keeps its default enabled state, so it is clickable exactly when
            // onAvatarClick is non-null.
            UserAvatar(user, onClick = onAvatarClick)
        }
    }
}

/**
 * Asks the user to confirm deletion. The wording explains whether the code will arrive by SMS or
 * in an incoming call, and onAccept is called only from the confirm button.
 */
@Composable
private fun DeleteProfileConfirmDialog(
    onDismiss: () -> Unit,
    onAccept: () -> Unit,
    smsMode: Boolean,
    phone: String
) {
    // The message is built once, when the dialog enters composition, because remember has no keys.
    // A change to smsMode or phone while the dialog stays open does not update the text. The
    // {phone} placeholder is replaced by a space and the number, with +7 added when missing:
    // "9001234567" becomes " +79001234567".
    val message by remember {
        mutableStateOf(
            (if (smsMode) "Для подтверждения удаления профиля на телефон {phone} будет отправлен СМС код.\n" +
                    "После удаления профиля работа в приложении на всех ваших устройствах будет невозможна. Потребуется снова пройти процедуру регистрации. \n" +
                    "Вы уверены, что хотите удалить профиль?"
            else "Для подтверждения удаления профиля на телефон {phone} поступит входящий вызов, в котором Вам будет сообщен проверочный код.\n" +
                    "После удаления профиля работа в приложении на всех ваших устройствах будет невозможна. Потребуется снова пройти процедуру регистрации.\n" +
                    "Вы уверены, что хотите удалить профиль?").replace("{phone}", if (phone.startsWith("+7")) " $phone" else " +7$phone")
        )
    }

    // Tapping outside the dialog or pressing the dismiss button calls onDismiss. Only the confirm
    // button calls onAccept.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onAccept,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(id = R.color.colorPrimary)
                )
            ) {
                Text("Удалить")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(id = R.color.colorPrimary)
                )
            ) {
                Text("Отмена")
            }
        },
        title = {
            TextH4("Удаление профиля")
        },
        text = {
            PrimaryText(message)
        },
        containerColor = Color.White
    )
}

/**
 * Entry composable of the profile screen. Navigation, logout and the end of a deletion are passed
 * out through the callbacks rather than handled here.
 */
@Composable
fun ProfilePage(
    navigateToProfileInfo: (patientId: Int) -> Unit,
    navigateToAddProfile: () -> Unit,
    navigateToEditIdentityDoc: () -> Unit,
    onLogout: () -> Unit,
    onProfileDeleted: () -> Unit
) {
    // The view models are scoped to the activity, not to this destination, so other composables
    // asking for them with the same activity get the same instances and the same state.
    val activity = LocalActivity.current as ComponentActivity
    val userModel = viewModel<UserDataViewModel>(activity)
    val userDeleteModel = viewModel<PhoneConfirmationModel>(activity)
    val selectUserModel = viewModel<SelectUserViewModel>(activity)

    val mainUser = userModel.mainUser.collectAsState().value
    val users = userModel.users.collectAsState().value
    val isBannerClosed = userModel.isIdentityDocBannerHidden.collectAsState().value

    // A positive value means a new code cannot be requested yet. It disables the delete button and
    // shows the countdown text further down.
    val deleteTimerSeconds = userDeleteModel.requestBlockedSecs.collectAsState()
    val deleteTimerStarted = deleteTimerSeconds.value > 0

    // These two flags drive the deletion flow in order: the confirmation dialog first, then the
    // phone-confirmation dialog.
    var showDeleteProfileConfirmDialog by remember { mutableStateOf(false) }
    var showDeleteProfileDialog by remember { mutableStateOf(false) }

    val keyboard = LocalSoftwareKeyboardController.current
    // The setting is read once and remembered, so a change to it is not seen until this page
    // leaves composition. When the mode is Blocked, the family section and the avatar's click are
    // both hidden or turned off.
    val canAddUsers = remember {
        SettingsManager.getIntOption(activity, SettingType.RegisteringAdditionClients) != AddUserMode.Blocked.type
    }

    // Uses !! on mainUser, which relies on the flag only ever being set by the delete button, and
    // that button is drawn only when mainUser is non-null.
    if (showDeleteProfileConfirmDialog) {
        DeleteProfileConfirmDialog(
            onDismiss = {
                showDeleteProfileConfirmDialog = false
            },
            onAccept = {
                showDeleteProfileDialog = true
                showDeleteProfileConfirmDialog = false
            },
            smsMode = userDeleteModel.isSMSMode(),
            phone = mainUser!!.Phone
        )
    }

    // Runs the phone-code check in DeleteUser mode. Dismissing only closes it, while success also
    // hands control to onProfileDeleted.
    if (showDeleteProfileDialog) {
        PhoneConfirmDialog(
            onDismiss = {
                showDeleteProfileDialog = false
            },
            onSuccess = {
                showDeleteProfileDialog = false
                onProfileDeleted()
            },
            mode = PhoneConfirmDialogMode.DeleteUser
        )
    }

    // Hide the keyboard shortly after the confirmation dialog is closed
    LaunchedEffect(showDeleteProfileDialog) {
        // The flag starts as false, so this effect also runs on the first composition and hides
        // the keyboard about 100 ms after the page appears.
        if (!showDeleteProfileDialog) {
            delay(100)
            keyboard?.hide()
        }
    }

    Column(
        modifier = Modifier.padding(bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The logout button stays disabled until the main user has loaded.
        PageHeader(
            text = "Мой профиль",
            showSelectUser = false,
            paddings = PageHeaderDefaultPaddings(top = 15.dp, end = 7.dp)
        ) {
            IconButton(
                onClick = onLogout,
                enabled = mainUser != null
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ExitToApp,
                    contentDescription = "Log out",
                    modifier = Modifier.size(24.dp, 24.dp)
                )
            }
        }

        // All profile content, including the delete button, is shown only after the main user has
        // loaded. Until then, a centred no-data message is shown instead.
        if (mainUser != null) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            )
            {
                // Closing the banner calls hideIdentityDocBanner. The view model's flag then hides
                // the banner through isBannerClosed with an animation, rather than through local
                // state.
                AnimatedVisibility(
                    !isBannerClosed,
                    modifier = Modifier.padding(start = 15.dp, end = 15.dp, bottom = 10.dp)
                ) {
                    IdentityDocumentBanner(
                        onNavigateToEditIdentityDoc = navigateToEditIdentityDoc,
                        onClose = {
                            userModel.hideIdentityDocBanner()
                        }
                    )
                }

                // Passing null when users cannot be added turns off the avatar's click through the
                // check in UserAvatar.
                MainUserItem(
                        mainUser,
                        onClick = { navigateToProfileInfo(mainUser.PatientId) },
                        onAvatarClick = if (canAddUsers) { {selectUserModel.showSelectUser(true, true)} } else { null }
                    )
                HorizontalDivider()
                if (canAddUsers) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 15.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TextH3(stringResource(R.string.my_family))
                        IconButton(
                            onClick = navigateToAddProfile,
                            modifier = Modifier.size(24.dp)
                        ) {
                            Icon(Icons.Default.Add, null)
                        }
                    }

                    // One entry or fewer counts as an empty family. The list below skips the entry
                    // whose PatientId matches the main user, so a single entry would produce no
                    // rows.
                    if (users.count() <= 1) {
                        SecondaryText(
                            text = stringResource(id = R.string.user_family_empty),
                            modifier = Modifier
                                .padding(top = 10.dp)
                                .align(alignment = Alignment.CenterHorizontally)
                                .weight(1f)
                        )
                    } else {
                        // The weight lets the list fill the remaining height, which pushes the
                        // countdown and the delete button to the bottom of the column.
                        LazyColumn(
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 15.dp)
                        ) {
                            // The entry for the main user still occupies a slot in the list but
                            // draws nothing.
                            items(users) { u ->
                                if (u.PatientId != mainUser.PatientId) {
                                    FamilyMemberItem(
                                        u,
                                        onClick = {
                                            navigateToProfileInfo(u.PatientId)
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
                else {
                    // When the family section is hidden, this spacer takes up the free height
                    // instead, so the delete button still sits near the bottom.
                    Spacer(modifier = Modifier.weight(0.9f))
                }
                // The text refreshes each time the collected countdown value changes. It
                // disappears once the value drops to zero.
                if (deleteTimerStarted) {
                    SecondaryText(
                        text = "Запрос следующего кода возможен через ${deleteTimerSeconds.value} сек.",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                }
                // Pressing the button only opens the first confirmation dialog. It is disabled
                // while requests are blocked, so a new deletion cannot start during the countdown.
                PrimaryButton(
                    text = stringResource(R.string.delete_profile),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 15.dp),
                    enabled = !deleteTimerStarted,
                    onClick = {
                        showDeleteProfileConfirmDialog = true
                    }
                )
            }
        }
        else {
            // Shown whenever mainUser is null, centred vertically by wrapContentHeight inside the
            // full-size text.
            PrimaryText(
                text = stringResource(id = R.string.no_user_data),
                modifier = Modifier
                    .fillMaxSize()
                    .wrapContentHeight(),
                textAlign = TextAlign.Center
            )
        }

    }
}
