/*
 * Shows the detail screen for one notification. It looks the notification up by id in the list
 * held by NotificationsViewModel, marks it read, loads its optional image, and renders the title,
 * date, text and action buttons. The page does no navigation itself. It only decides which action
 * button to show, first by objectType and then by type, and hands the chosen action to the
 * caller's callbacks.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.constants.ApplicationNotificationType
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * Shared style for the single action button. Its top padding matches the record button's, so
 * stacked buttons keep even spacing.
 */
@Composable
private fun NotifButton(text: String, onClick: () -> Unit) {
    PrimaryButton(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 15.dp),
        onClick = { onClick() }
    )
}

@Composable
fun NotificationPage(
    id: Int,
    onDelete: (idNotif: Int) -> Unit,
    onRecord: (notification: NotificationApp) -> Unit,
    onReview: (notification: NotificationApp) -> Unit,
    onShowRecord: (notification: NotificationApp, IsDocument: Boolean) -> Unit,
    onShowEMR: (notification: NotificationApp) -> Unit,
    onShowContract: (notification: NotificationApp) -> Unit,
    onShowTaxation: (notification: NotificationApp) -> Unit
) {
    // The `as` cast throws if there is no current activity or it is not a ComponentActivity.
    val currentActivity = LocalActivity.current as ComponentActivity
    // Both view models use the activity as owner, so this page shares their instances with any
    // other screen scoped to the same activity rather than getting fresh ones.
    val model = viewModel<NotificationsViewModel>(currentActivity)
    val recordModel = viewModel<ReceptionRecordViewModel>(currentActivity)

    val notifications by model.notifications.collectAsState()
    // The record button reads this flag to stay disabled while a record flow is already starting,
    // so repeated taps cannot launch it twice.
    val isRecordStarting by recordModel.isRecordStarting.collectAsState()
    // The lookup is keyed on id and the list, so it is redone whenever the list arrives or
    // changes.
    val notification = remember(id, notifications) { notifications.firstOrNull { n -> n.notificationId == id } }
    // The date is recomputed only when the notification object changes. The pattern is fixed and
    // uses the device's default time zone. Locale.US only affects how the digits are written.
    val dateString = remember(notification) {
        notification?.let {
            SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(notification.datetimeStartMillis)
        }
    }

    // The image lives in composition state, starts out null, and is lost when the page leaves
    // composition.
    var image: ImageBitmap? by remember { mutableStateOf(null) }
    // The effect is keyed on the looked-up notification. If the list update that follows
    // readNotifications replaces the object, the effect restarts. The isShown check then skips a
    // second read call, while the image is fetched again.
    LaunchedEffect(notification) {
        if (notification != null) {
            if (!notification.isShown) {
                model.readNotifications(listOf(notification.notificationId))
            }
            if (notification.isImageExist) {
                // This suspend call runs inside the effect, so a restart or leaving the page
                // cancels a load that is still in progress. The page id equals
                // notification.notificationId because the lookup matched on it.
                image = model.loadNotificationImage(id)
            }
        }
    }

    // Scrolling is applied only when content exists. A vertically scrolling parent gives unbounded
    // height, which would stop the fillMaxSize error text from centring.
    Page(
        modifier = if(notification != null) Modifier.verticalScroll(rememberScrollState()) else Modifier
    ) {
        if (notification == null) {
            PrimaryTextError(
                text = "Уведомление не найдено",
                modifier = Modifier
                    .fillMaxSize()
                    .wrapContentSize(),
                textAlign = TextAlign.Center
            )
        } else {
            PageHeader(
                text = notification.title,
                paddings = PaddingValues(top = 5.dp)
            ) {
                // Turning off the minimum interactive size keeps the delete icon compact inside
                // the header row.
                CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                    // Only the id goes to the caller, which owns the deletion and any navigation
                    // away.
                    IconButton(onClick = {
                        onDelete(id)
                    }, content = ComposableSingletonsNotificationPageKt.deleteIcon)
                }
            }
            if (dateString != null) {
                Text(
                    text = dateString,
                    modifier = Modifier.padding(top = 5.dp, bottom = 15.dp),
                    color = colorResource(R.color.colorTextThird),
                    fontSize = 12.sp
                )
            }
            // The `!!` is needed because a delegated var cannot be smart-cast after the null
            // check.
            if (image != null) {
                Image(
                    bitmap = image!!,
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.CenterHorizontally)
                        .padding(bottom = 15.dp),
                    contentDescription = null,
                    contentScale = ContentScale.FillWidth
                )
            }
            LinkifyText(notification.content)
            // This check is independent of the when below, so a notification can show both the
            // record button and one action button.
            if (notification.allowRecord) {
                PrimaryButton(
                    text = "Записаться на приём",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 15.dp),
                    enabled = !isRecordStarting,
                    onClick = {
                        onRecord(notification)
                    }
                )
            }

            // objectType decides first. The type-based branch runs only when objectType maps to
            // none of the listed values. For example, a reception_record object with type
            // SignReceptionDocumentResult gets the records button with the flag false and never
            // the document variant.
            when (ApplicationNotificationType.getValue(notification.objectType)) {
                ApplicationNotificationType.DocumentForReview,
                ApplicationNotificationType.DocumentForReviewAdvanced -> {
                    NotifButton(text = "Оценить приём") { onReview(notification) }
                }

                ApplicationNotificationType.reception_record -> {
                    NotifButton(text = "Перейти к записям") { onShowRecord(notification, false) }
                }

                ApplicationNotificationType.emr_documents -> {
                    NotifButton(text = "Перейти к медицинской карте") { onShowEMR(notification) }
                }

                else -> {
                    // Fallback on the notification's own type. Any type not listed here shows no
                    // action button.
                    when (notification.type) {
                        NotificationType.SignContractResult -> {
                            NotifButton(text = "Перейти в профиль") { onShowContract(notification) }
                        }

                        NotificationType.SignReceptionDocumentResult -> {
                            // Passing true tells the caller to open the record as a document view
                            // rather than the plain records list.
                            NotifButton(text = "Перейти к посещению") { onShowRecord(notification, true) }
                        }
                        NotificationType.TaxationRequestResult -> {
                            NotifButton(text = "Перейти к справкам") { onShowTaxation(notification) }
                        }
                        else -> {}
                    }
                }
            }
        }
    }
}
