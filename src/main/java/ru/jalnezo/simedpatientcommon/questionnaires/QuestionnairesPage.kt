/*
 * Builds the questionnaires screen. It reads the active user and the questionnaire lists from two
 * view models and groups them into an Available section and a Completed section. The Completed
 * section appears only when there are completed forms. Both sections are rendered in a collapsible
 * list. Loading runs whenever the user changes and again on every resume after the first one.
 * Tapping an available item starts QuestionaryActivity with the form link, while tapping a
 * completed item stores it in local state, which shows a results view until it is dismissed.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo
import ru.jalnezo.simedpatientcommon.core.entities.Questionary
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.CollapsibleLazyColumn
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.rememberCollapsibleColumnState

@Composable
fun QuestionnairesPage() {
    val context = LocalActivity.current as ComponentActivity
    // Both models are obtained with the hosting activity as owner, so they live in the activity's
    // ViewModelStore rather than being scoped to this composable.
    val userModel: UserDataViewModel = viewModel(context)
    val questionnairesModel: QuestionnairesViewModel = viewModel(context)
    // While this is non-null, the results view for that form is composed. Its dismiss callback
    // resets it to null.
    var currentResults: CompletedFormInfo? by remember { mutableStateOf(null) }
    // Lets the ON_RESUME handler below tell the first resume from later ones.
    var isInitialized by remember { mutableStateOf(false) }
    val sections = remember {
        listOf(
            QuestionnairesContentType.Available,
            QuestionnairesContentType.Completed
        )
    }
    val user: UserDataModel? by userModel.activeUser.collectAsState()
    val isLoading: Boolean by questionnairesModel.isLoading.collectAsState()
    val questionaryList: List<Questionary> by questionnairesModel.questionaryList.collectAsState()
    val completionInfo: List<CompletedFormInfo> by questionnairesModel.completedList.collectAsState()
    val listState = rememberCollapsibleColumnState()
    // With no completed forms this leaves only [Available], and with one or more it keeps both
    // sections. Recomputed only when completionInfo changes.
    val usedSections =
        remember(completionInfo) { if (completionInfo.isEmpty()) sections.filter { it.id != QuestionnairesContentType.Completed.id } else sections }
    // Maps each used section's id to its items. The explicit type argument on map makes the
    // Available list a List<QuestionaryListItem>, so both map values share one element type.
    // Sections missing from usedSections produce null pairs that are filtered out.
    val sectionContent = remember(questionaryList, completionInfo, usedSections) {
        listOf(
            if (!usedSections.contains(QuestionnairesContentType.Available)) null else QuestionnairesContentType.Available.id to questionaryList.map<Questionary, QuestionaryListItem> { QuestionaryListItem.Available(it) },
            if (!usedSections.contains(QuestionnairesContentType.Completed)) null else QuestionnairesContentType.Completed.id to completionInfo.map { QuestionaryListItem.Completed(it) }
        ).filterNotNull().toMap()
    }

    // Keyed on user, so a new active user triggers a fresh load, and a null user loads nothing.
    LaunchedEffect(user) {
        user?.let {
            questionnairesModel.loadQuestionaryList(it)
        }
    }
    // Replaces the expanded keys with exactly the current section ids. Every shown section
    // therefore starts expanded, and the Completed key does not linger after that section
    // disappears.
    LaunchedEffect(usedSections) {
        listState.expandedKeys.clear()
        listState.expandedKeys.addAll(usedSections.map { it.id })
    }
    // The first resume is skipped: the initial load is done by the LaunchedEffect above
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (isInitialized) {
            // Later resumes reload the lists, for example after returning from
            // QuestionaryActivity, but only when a user is present.
            user?.let {
                questionnairesModel.loadQuestionaryList(it)
            }
        } else {
            isInitialized = true
        }

    }
    // Composed only while a completed form is selected, and keyed by that form's guid.
    currentResults?.let {
        QuestionaryResultsView(guid = it.guid, onDismiss = {
            currentResults = null
        })
    }
    Column(
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        PageHeader("Анкеты")
        Box(
            modifier = Modifier.padding(
                top = dimensionResource(R.dimen.default_padding)
            ), contentAlignment = Alignment.TopStart
        ) {
            CollapsibleLazyColumn(
                sections = usedSections,
                sectionContent = sectionContent,
                sectionKey = { id },
                header = ComposableSingletonsQuestionnairesPage.sectionHeader,
                state = listState
            ) { content, index, _ ->
                when (content) {
                    is QuestionaryListItem.Available -> {
                        val item = content.value
                        // Finds the completion record for this questionnaire by id. It is null if
                        // none exists, and the first match wins if several share the id.
                        val completedInfo =
                            completionInfo.firstOrNull { it.questionaryId == content.value.id }
                        // The top padding is applied only when index is 0. The other edges use a
                        // fixed 15dp horizontally and the default padding at the bottom.
                        QuestionaryItem(
                            modifier = Modifier.padding(
                                start = 15.dp,
                                top = if (index == 0) dimensionResource(R.dimen.default_padding) else 0.dp,
                                end = 15.dp,
                                bottom = dimensionResource(R.dimen.default_padding)
                            ),
                            item = item,
                            info = completedInfo,
                            onButtonClick = { selected, _ ->
                                selected?.let {
                                    try {
                                        val intent = Intent(
                                            context,
                                            QuestionaryActivity::class.java
                                        ).apply {
                                            putExtra(QuestionaryActivity.FORM_URL, selected.link)
                                        }
                                        context.startActivity(intent)
                                    } catch (ex: Exception) {
                                        context.runOnUiThread {
                                            Toast.makeText(
                                                context,
                                                "Не удалось открыть форму",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    }
                                }
                            },
                            isCompleted = false
                        )
                    }

                    is QuestionaryListItem.Completed -> {
                        val item = content.value
                        // Completed entries carry only the completion info, so item is null and
                        // isCompleted is true.
                        QuestionaryItem(
                            modifier = Modifier.padding(
                                start = 15.dp,
                                top = if (index == 0) dimensionResource(R.dimen.default_padding) else 0.dp,
                                end = 15.dp,
                                bottom = dimensionResource(R.dimen.default_padding)
                            ),
                            item = null,
                            info = item,
                            onButtonClick = { _, info ->
                                currentResults = info
                            },
                            isCompleted = true
                        )
                    }
                }
            }
            // Placed after the list inside the same Box, so the indicator is drawn over the list
            // while a load is in progress.
            if (isLoading) FullScreenLoadingIndicator()
        }
    }
}
