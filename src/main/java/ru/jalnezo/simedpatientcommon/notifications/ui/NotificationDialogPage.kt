/*
 * Renders a step-by-step notification dialog as a chat, backed by a view model scoped to the
 * hosting activity, whose data, loading flag, messages, current step and new message ids are
 * collected as state and redrawn on each change. Loading starts once if data is present. A local
 * three-state flag becomes true only after the model's loading flag drops back to false, and until
 * then a full-screen indicator is shown. Once loaded, messages fill a list that scrolls to the
 * newest entry. While the current step is not the last, an optional text field and up to three
 * buttons appear, and each button passes its own label or comment, action text and next step to
 * nextStep.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage
import ru.jalnezo.simedpatientcommon.ui.ChatMessageItem
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit

@Composable
fun NotificationDialogPage() {
    // The cast throws if there is no current activity or it is not a ComponentActivity. Using the
    // activity as the store owner returns the instance held by the activity rather than one tied
    // to a nearer owner.
    val context = LocalActivity.current as ComponentActivity
    val model: NotificationDialogViewModel = viewModel(viewModelStoreOwner = context)

    val data by model.data.collectAsState()

    val isDataLoading by model.isLoading.collectAsState()
    val messages by model.messages.collectAsState()
    val currentStep by model.currentStep.collectAsState()
    val newMessageIds by model.newMessageIds.collectAsState()

    // Kept across recompositions; the change handler below caps it at 1000 characters.
    var userComment by remember { mutableStateOf("") }
    // null: loading not started, false: loading in progress, true: loaded
    var isLoaded by remember { mutableStateOf<Boolean?>(null) }

    val listState = rememberLazyListState()

    // Restarts whenever a new messages list arrives, but only scrolls if the list is not already
    // at its end.
    LaunchedEffect(messages) {
        if (listState.canScrollForward) {
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    // Keyed on Unit, so it runs once and reads data as it is at first composition. If data is null
    // here, isLoaded stays null and the loading indicator remains.
    LaunchedEffect(Unit) {
        data?.let {
            model.loadData(it)
            // Marks a load as started, so the effect below can tell a finished load apart from the
            // idle state before loading.
            isLoaded = false
        }
    }

    // Trace: isLoaded is null and isDataLoading is false, so nothing happens. After loadData,
    // isLoaded is false, and the next false value of isDataLoading sets it to true.
    LaunchedEffect(isDataLoading) {
        if (!isDataLoading && isLoaded == false)
            isLoaded = true
    }

    // The empty check avoids scrolling to index -1 when there are no messages.
    LaunchedEffect(messages) {
        if (messages.isEmpty()) return@LaunchedEffect
        listState.animateScrollToItem(messages.size - 1)
    }

    Column {
        if (isLoaded != true) {
            FullScreenLoadingIndicator()
        } else {
            // weight(0.9f, false) does not force the list to fill its share, so a short list stays
            // compact above the step controls.
            LazyColumn(
                Modifier
                    .background(colorResource(R.color.colorDialogBackground))
                    .weight(0.9f, false),
                listState,
                contentPadding = PaddingValues(15.dp, 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by messageId keeps each item's remembered animation state when the list
                // grows or reorders.
                items(
                    messages, key = { it.messageId },
                ) { message ->
                    MessageItem(
                        message,
                        newMessageIds
                    )
                }
            }
            // A null step yields false, so the panel shows only for an existing step that is not
            // marked as last.
            AnimatedVisibility(currentStep?.let { !it.lastStep } ?: false) {
                Column(
                    Modifier.padding(15.dp, 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The == true check hides the field when there is no step or input is not
                    // allowed.
                    if (currentStep?.allowUserInput == true) {
                        TextEdit(
                            userComment,
                            { userComment = it.take(1000) },
                            modifier = Modifier.padding(top = 8.dp),
                            placeholder = {
                                PlaceholderText(
                                    currentStep?.userInputFieldPlaceholder
                                        ?: "Введите текст сообщения"
                                )
                            },
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each button is drawn only when its text is non-null, and all have equal
                        // weight, so the present ones split the row evenly.
                        currentStep?.let { step ->
                            step.leftButtonText?.let { button ->
                                PrimaryButton(
                                    button,
                                    Modifier.weight(1f),
                                    enabled = step.stepNumber != 3 || userComment.isNotBlank()
                                ) {
                                    // On step 3 the typed comment is sent in place of the button
                                    // label.
                                    model.nextStep(
                                        if (step.stepNumber == 3) userComment else button,
                                        step.leftButtonActionText,
                                        step.leftButtonNextStep,
                                    )
                                }
                            }
                            // Sends its label together with the middle action text and next step.
                            step.middleButtonText?.let { button ->
                                PrimaryButton(button, Modifier.weight(1f)) {
                                    model.nextStep(
                                        button,
                                        step.middleButtonActionText,
                                        step.middleButtonNextStep,
                                    )
                                }
                            }
                            // Sends its label together with the right action text and next step.
                            step.rightButtonText?.let { button ->
                                PrimaryButton(button, Modifier.weight(1f)) {
                                    model.nextStep(
                                        button,
                                        step.rightButtonActionText,
                                        step.rightButtonNextStep,
                                    )
                                }
                            }
                        }
                    }
                }

            }
        }
    }
}

/**
 * Сообщение диалога. Новые сообщения этого шага (newMessageIds) появляются с анимацией,
 * восстановленные из журнала показываются сразу.
 */
@Composable
fun MessageItem(message: ChatMessage, newMessageIds: List<Long>) {
    // For messages already in the log, the start state equals the true target, so no transition
    // runs. New ones start false and animate toward true.
    val visibleState = remember(message.messageId) {
        MutableTransitionState(message.messageId !in newMessageIds).apply { targetState = true }
    }
    // The enter animation combines a fade with vertical expansion, so the list grows smoothly as a
    // new message arrives.
    AnimatedVisibility(visibleState, enter = fadeIn() + expandVertically()) {
        ChatMessageItem(message)
    }
}
