/*
 * Renders a reception's questionnaire section as a loading skeleton, an error, or rows of forms
 * still to fill and forms already completed. Questionnaires with no matching completed form become
 * rows that open QuestionaryActivity through an activity-result launcher. When that activity
 * returns, onQuestionaryComplete is called so the caller can reload. Choosing a completed form's
 * results stores it in currentResult, which shows QuestionaryResultsView until its dismiss
 * callback clears it.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo
import ru.jalnezo.simedpatientcommon.core.entities.Questionary
import ru.jalnezo.simedpatientcommon.questionnaires.QuestionaryActivity
import ru.jalnezo.simedpatientcommon.questionnaires.QuestionaryResultsView
import ru.jalnezo.simedpatientcommon.ui.ErrorMessage
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect

/**
 * A shimmering bar the height of one row, used as a placeholder while questionnaires reload.
 */
@Composable
private fun QuestionaryItemSkeleton() {
    Box(
        modifier = Modifier
            .height(32.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)))
            .shimmerEffect()
    )
}

@Composable
fun ReceptionQuestionnairesInfo(
    isLoading: Boolean,
    questionnaires: List<Questionary>,
    completedForms: List<CompletedFormInfo>,
    error: String? = null,
    onQuestionaryComplete: () -> Unit
) {
    // Completed form whose results are open; while it is non-null the results view stays shown.
    var currentResult by remember { mutableStateOf<CompletedFormInfo?>(null) }

    // null before the first load starts, false while it runs, true once a load has finished
    var isLoaded: Boolean? by remember { mutableStateOf(null) }
    // Runs after composition, so the frame where the first load starts still sees null. The early
    // return below hides that frame either way.
    LaunchedEffect(isLoading) {
        if (isLoading && isLoaded == null) isLoaded = false
        if (isLoading.not() && isLoaded != null) isLoaded = true
    }

    // Recomputed only when either list changes. Example: questionnaires 1, 2 and 3 with a
    // completed form for 2 give available forms 1 and 3, while 2 is listed among the completed
    // forms.
    val availableForms: List<Questionary> = remember(questionnaires, completedForms) {
        questionnaires.filter { q ->
            completedForms.none { f -> f.questionaryId == q.id }
        }
    }

    // Placed before the when so the results view stays up even when the list returns early or
    // shows an error.
    if (currentResult != null) {
        QuestionaryResultsView(currentResult!!.guid) {
            currentResult = null
        }
    }

    val openQuestAct = rememberLauncherForActivityResult(
        contract = object : ActivityResultContract<String, Unit>() {
            override fun createIntent(context: Context, questUrl: String): Intent {
                val intent = Intent(context, QuestionaryActivity::class.java)
                intent.putExtra(QuestionaryActivity.FORM_URL, questUrl)
                return intent
            }

            // The result is ignored, and the callback below runs for any result code, cancel
            // included.
            override fun parseResult(resultCode: Int, intent: Intent?) {}
        }, { onQuestionaryComplete() }
    )

    when {
        // Nothing is drawn during the first load, so only reloads after a finished load reach the
        // skeleton branch.
        isLoading && isLoaded != true -> return
        error != null -> ErrorMessage("Не удалось загрузить список анкет. Ошибка: $error")
        // An empty list after loading hides the whole section, header included.
        questionnaires.isEmpty() && isLoading.not() -> return
        else -> {
            Text(text = stringResource(R.string.questionnaires_info))
            Column(
                verticalArrangement = if (isLoading) {
                    // Spacing applies only between skeleton bars; real rows are stacked without
                    // gaps.
                    Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding))
                } else Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (isLoading) {
                    repeat(3) {
                        QuestionaryItemSkeleton()
                    }
                } else {
                    availableForms.forEach { q ->
                        ReceptionQuestionaryItem(q) {
                            openQuestAct.launch(q.link)
                        }
                    }
                    completedForms.forEach { info ->
                        val questionary = questionnaires.firstOrNull { it.id == info.questionaryId }
                        ReceptionCompleteQuestionaryItem(
                            questionary,
                            info,
                            { questionary -> if (questionary != null) openQuestAct.launch(questionary.link) },
                            { formInfo -> currentResult = formInfo }
                        )
                    }
                }
            }
        }
    }
}
