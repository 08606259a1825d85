/*
 * Renders the notifications screen: a list of rows backed by an activity-scoped
 * NotificationsViewModel, with swipe gestures, a multi-select mode and a bottom action bar.
 * NotificationsListPage collects the view model's notifications, loading and error flows and keeps
 * the selection and pending-deletion ids in local Compose state. It builds each row with
 * NotificationItem, which reports taps and long presses back through callbacks. Swiping a row left
 * hides it at once by adding its id to the pending list, which filters displayedList, and passes
 * the outcome to showDeletedSnackbar; swiping right, or using the bar, calls the view model's read
 * and delete methods. Select mode is entered by a long press or the header button and left by
 * back, the bar's buttons or finishing an action, each of which also clears the selection.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PageHeaderDefaultPaddings
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * Keeps no selection state of its own, so the caller decides what a tap or long press means and
 * must keep selectMode and isSelected in step.
 */
@Composable
internal fun NotificationItem(
    notification: NotificationApp,
    selectMode: Boolean = false,
    isSelected: Boolean = false,
    onEnableSelectMode: (NotificationApp) -> Unit,
    onClick: (NotificationApp) -> Unit,
) {
    // Formats the start time as day.month.year with 24-hour hours:minutes and a fixed locale, so
    // the output does not follow the device locale; the result is cached per notificationId and is
    // only recomputed when the row shows a different notification.
    val date = remember(notification.notificationId) {
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(notification.datetimeStartMillis)
    }

    // One pointerInput tells the two gestures apart: a long press goes to onEnableSelectMode and a
    // plain tap to onClick, so the caller chooses whether a tap opens the notification or toggles
    // its selection.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .background(Color.White)
            .padding(top = 10.dp, end = 15.dp, bottom = 10.dp)
            .pointerInput(Unit) {
                detectTapGestures(
                    onLongPress = { onEnableSelectMode(notification) },
                    onTap = { onClick(notification) },
                )
            }
    ) {
        // The weight gives the text column all the width the checkbox leaves, so the checkbox can
        // slide in on the right without overlapping the text.
        Column(
            modifier = Modifier
                .weight(0.9f)
        ) {
            Row(
                verticalAlignment = Alignment.Top
            ) {
                // Read and unread rows keep the same indent: the dot is 6dp wide with 4.5dp
                // padding on each side, 4.5 + 6 + 4.5 = 15dp, which is exactly the spacer width
                // used for read rows.
                if (notification.isShown)
                    Spacer(modifier = Modifier.width(15.dp))
                else
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 4.5.dp)
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(colorResource(R.color.colorPrimary))
                            .align(Alignment.CenterVertically)
                    )

                // Unread titles are bold as well as dotted, so both cues switch together when
                // isShown flips.
                Text(
                    text = notification.title,
                    fontSize = 15.sp,
                    fontWeight = if (notification.isShown) {
                        FontWeight.Normal
                    } else {
                        FontWeight.Bold
                    }
                )
            }

            // The 15dp start padding equals the dot or spacer width, so the date and body line up
            // under the title and not under the dot.
            Column(
                modifier = Modifier
                    .padding(
                        start = 15.dp,
                        top = 4.dp,
                    )
            ) {
                Text(
                    text = date,
                    color = colorResource(R.color.colorTextThird),
                    fontSize = 12.sp
                )

                Spacer(modifier = Modifier.height(8.dp))

                // The body is cut to two lines with an ellipsis, so the list only previews the
                // content.
                Text(
                    text = notification.content,
                    color = Color(0xff818181),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }

        // The checkbox slides in from a third of its own width while fading, so rows change shape
        // only while select mode is on.
        AnimatedVisibility(
            visible = selectMode,
            enter = slideInHorizontally { it / 3 } + fadeIn(),
            exit = slideOutHorizontally { it / 3 } + fadeOut(),
        ) {
            // Removing the minimum interactive size drops the extra touch padding Material 3 adds
            // around the checkbox, so the row stays as tall as its text.
            CompositionLocalProvider(
                LocalMinimumInteractiveComponentSize provides Dp.Unspecified
            ) {
                // Checking the box goes through onClick just like a tap on the row, so both paths
                // share the caller's toggle logic and cannot drift apart.
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = { onClick(notification) },
                    modifier = Modifier.padding(start = 15.dp),
                    colors = CheckboxDefaults.colors(
                        checkedColor = colorResource(R.color.colorPrimary),
                    ),
                )
            }
        }
    }
}

/**
 * Holds all of the screen's state; navigateToInfo is called with the tapped notification only when
 * select mode is off.
 */
@Composable
fun NotificationsListPage(
    navigateToInfo: (NotificationApp) -> Unit,
) {
    // The cast fails if the composition is not hosted in a ComponentActivity; the activity is
    // needed as the view model store owner below.
    val activity = LocalActivity.current as ComponentActivity
    val hapticFeedback = LocalHapticFeedback.current

    // Scoping to the activity means every screen that requests NotificationsViewModel with this
    // activity as owner gets the same instance and the same loaded list.
    val notificationsViewModel = viewModel<NotificationsViewModel>(
        viewModelStoreOwner = activity
    )
    // Each flow is read as Compose state, so a new list, loading flag or error recomposes the
    // page.
    val notifications by notificationsViewModel.notifications.collectAsState()
    val isLoading by notificationsViewModel.isLoading.collectAsState()
    val error by notificationsViewModel.error.collectAsState()

    // Selection holds ids, not objects, so it still matches when the view model emits a new list
    // with the same ids.
    var selectMode by remember { mutableStateOf(false) }
    val selected = remember { mutableStateListOf<Int>() }

    // Ids swiped away for deletion but not yet deleted; while an id is here its row stays hidden
    // even if the view model still emits it.
    val pendingToDelete = remember { mutableStateListOf<Int>() }
    // Starts as the first collected list and from then on is reassigned only by the effect below.
    var displayedList by remember { mutableStateOf(notifications) }

    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the pending size and not the list itself, because the state list instance stays the
    // same when ids are added or removed. Example: notifications with ids 1, 2, 3 and pending [2]
    // give a displayedList of 1 and 3; once pending is empty again the view model's list is used
    // unchanged.
    LaunchedEffect(pendingToDelete.size, notifications) {
        displayedList = if (pendingToDelete.isEmpty())
            notifications
        else
            notifications.filterNot { it.notificationId in pendingToDelete }
    }

    // Only takes over back while select mode is on; there, back clears the selection and leaves
    // the mode instead of leaving the screen, and outside it the system back is untouched.
    BackHandler(selectMode) {
        selected.clear()
        selectMode = false
    }

    // The scaffold hosts the snackbar shown after a swipe deletion, and its padding is applied to
    // the column so that content is not covered.
    Scaffold(
        snackbarHost = {
            SnackbarHost(snackbarHostState, snackbar = ComposableSingletonsNotificationsListPageKt.snackbar)
        }
    ) { scaffoldPadding ->
        Column(
            modifier = Modifier
                .background(Color.White)
                .padding(scaffoldPadding)
        ) {
            PageHeader(
                text = "Уведомления",
                paddings = PageHeaderDefaultPaddings(bottom = 5.dp),
            ) {
                CompositionLocalProvider(
                    LocalMinimumInteractiveComponentSize provides Dp.Unspecified
                ) {
                    // Swaps the header action between the button that turns select mode on and the
                    // select-all checkbox, sliding by a third of the width like the row
                    // checkboxes.
                    AnimatedContent(
                        targetState = selectMode,
                        transitionSpec = {
                            slideInHorizontally { it / 3 } + fadeIn() togetherWith
                                    slideOutHorizontally { it / 3 } + fadeOut()
                        },
                        label = "",
                    ) {
                        if (!it) {
                            IconButton(
                                onClick = { selectMode = true }
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_close),
                                    contentDescription = "",
                                    modifier = Modifier.size(34.dp)
                                )
                            }
                        } else {
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .padding(
                                        top = 7.dp,
                                        start = 15.dp
                                    )
                            ) {
                                // Counts against notifications, not displayedList, so rows hidden
                                // while their deletion is pending still count toward all. Example:
                                // with 3 notifications, 0 selected gives Off, 2 gives
                                // Indeterminate and 3 gives On.
                                val selectedValue = when {
                                    selected.isEmpty() -> ToggleableState.Off
                                    selected.size == notifications.size -> ToggleableState.On
                                    else -> ToggleableState.Indeterminate
                                }

                                // Toggles between all and none: from On it clears, and from Off or
                                // Indeterminate it clears and then adds every id, so 2 of 3
                                // becomes 3 of 3. Clearing first keeps each id once, which the
                                // size comparison above relies on.
                                TriStateCheckbox(
                                    state = selectedValue,
                                    onClick = {
                                        val isSelectedAll = selected.size == notifications.size
                                        selected.clear()
                                        if (!isSelectedAll) {
                                            selected.addAll(notifications.map { it.notificationId })
                                        }
                                    },
                                    colors = CheckboxDefaults.colors(
                                        checkedColor = colorResource(R.color.colorPrimary),
                                    )
                                )
                            }
                        }
                    }
                }
            }

            ListBorder()

            Box(
                modifier = Modifier.weight(0.9f)
            ) {
                // The error wins over both the placeholder and the list, so a failed load hides
                // any notifications already collected.
                if (error != null) {
                    PrimaryTextError(
                        text = "Не удалось загрузить уведомления: $error",
                        modifier = Modifier
                            .fillMaxSize()
                            .wrapContentSize(),
                        textAlign = TextAlign.Center
                    )
                } else if (displayedList.isEmpty()) {
                    // The empty check uses displayedList, so swiping away the last row shows this
                    // placeholder while its deletion is still pending.
                    Text(
                        text = "Нет уведомлений",
                        modifier = Modifier
                            .fillMaxSize()
                            .wrapContentSize(),
                        color = colorResource(R.color.placeholderText),
                        textAlign = TextAlign.Center,
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.background((colorResource(R.color.colorBackgroundGray))),
                    ) {
                        // Keying by notificationId keeps each row's swipe state with its
                        // notification when others are inserted, removed or filtered out; without
                        // it a dismissed state could stay with whatever row moves into that slot.
                        items(
                            items = displayedList,
                            key = { it.notificationId },
                        ) { notification ->
                            // Swiping left hides the row and deletes it once the snackbar closes
                            // without undo; swiping right marks it read.
                            val dismissState = rememberSwipeToDismissBoxState(
                                confirmValueChange = {
                                    when (it) {
                                        // Returning true lets the box settle in the dismissed
                                        // position; the row then disappears because its id in
                                        // pendingToDelete filters it out of displayedList when the
                                        // effect runs again.
                                        SwipeToDismissBoxValue.EndToStart -> {
                                            pendingToDelete.add(notification.notificationId)
                                            // The snackbar call suspends, so it runs in the
                                            // screen's remembered coroutine scope rather than in
                                            // the gesture callback, and that scope is cancelled
                                            // when the page leaves composition.
                                            scope.launch {
                                                showDeletedSnackbar(snackbarHostState, notificationsViewModel, pendingToDelete)
                                            }
                                            true
                                        }
                                        // Returning false makes the row spring back to its place,
                                        // so only the read flag changes.
                                        SwipeToDismissBoxValue.StartToEnd -> {
                                            notificationsViewModel.readNotification(notification.notificationId)
                                            false
                                        }
                                        else -> false
                                    }
                                }
                            )
                            // Swipes are off in select mode, so a horizontal drag cannot delete or
                            // read a row while rows are being selected.
                            SwipeToDismissBox(
                                state = dismissState,
                                gesturesEnabled = !selectMode,
                                backgroundContent = {
                                    val toRead = dismissState.dismissDirection == SwipeToDismissBoxValue.StartToEnd
                                    Row(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .background(colorResource(R.color.colorPrimary))
                                            .padding(horizontal = 15.dp),
                                        horizontalArrangement = if (toRead) Arrangement.Start else Arrangement.End,
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // The white content colour applies to whichever label is
                                        // shown; the label and its alignment follow
                                        // dismissDirection, so a rightward swipe shows the read
                                        // label at the start and any other direction the delete
                                        // label at the end.
                                        CompositionLocalProvider(LocalContentColor provides Color.White) {
                                            if (toRead)
                                                ComposableSingletonsNotificationsListPageKt.readButtonText(this)
                                            else
                                                ComposableSingletonsNotificationsListPageKt.deleteButtonText(this)
                                        }
                                    }
                                }
                            ) {
                            NotificationItem(
                                notification = notification,
                                selectMode = selectMode,
                                isSelected = notification.notificationId in selected,
                                onEnableSelectMode = {
                                    if (!selectMode) {
                                        // A long press only does something outside select mode; it
                                        // also selects the pressed row at once, so the bar's
                                        // delete and read buttons are enabled from the start.
                                        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                        selected.add(it.notificationId)
                                        selectMode = true
                                    }
                                },
                                onClick = {
                                    if (selectMode) {
                                        // In select mode a tap toggles the id, removing it if
                                        // present and adding it if absent, so each id appears at
                                        // most once.
                                        if (it.notificationId in selected)
                                            selected.remove(it.notificationId)
                                        else
                                            selected.add(it.notificationId)
                                    } else {
                                        navigateToInfo(it)
                                    }
                                },
                            )
                            }
                        }
                    }
                }

                // The spinner covers the area only on a first load with nothing to show; reloads
                // while a list exists keep the list visible under no overlay.
                if (isLoading && notifications.isEmpty()) {
                    FullScreenLoadingIndicator()
                }

                // The bar overlays the bottom of the list rather than shrinking it. Qualified, as
                // the outer Column's ColumnScope overload is not callable inside the Box.
                androidx.compose.animation.AnimatedVisibility(
                    visible = selectMode,
                    modifier = Modifier.align(Alignment.BottomStart),
                    enter = slideInVertically { it } + fadeIn(),
                    exit = slideOutVertically { it } + fadeOut(),
                ) {
                    // The empty clickable with no indication gives the bar its own pointer
                    // handler, so taps on the gaps between its buttons stop at the bar and do not
                    // reach the rows drawn underneath.
                    Row(
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colorResource(R.color.colorBackgroundGray))
                            .padding(horizontal = 15.dp, vertical = 10.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {}
                    ) {
                        // Delete button
                        TextButton(
                            enabled = selected.isNotEmpty(),
                            onClick = {
                                notificationsViewModel.deleteNotifications(selected)
                                selected.clear()
                                selectMode = false
                            },
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = colorResource(R.color.colorPrimary)
                            ),
                        ) {
                            // Delete and read both act on all selected ids, then clear the
                            // selection and leave select mode, and both stay disabled while
                            // nothing is selected; unlike a swipe, this delete goes straight to
                            // the view model with no pending list or snackbar.
                            Text(text = "Удалить")
                        }

                        // Close button
                        TextButton(
                            onClick = {
                                selectMode = false
                                selected.clear()
                            },
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = colorResource(R.color.colorPrimary)
                            ),
                        ) {
                            // Closing only discards the selection; nothing is sent to the view
                            // model.
                            Text(text = "Закрыть")
                        }

                        // Read button
                        TextButton(
                            enabled = selected.isNotEmpty(),
                            onClick = {
                                notificationsViewModel.readNotifications(selected)
                                selected.clear()
                                selectMode = false
                            },
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = colorResource(R.color.colorPrimary)
                            ),
                        ) {
                            Text(text = "Отметить прочитанным")
                        }
                    }
                }
            }
        }
    }
}
