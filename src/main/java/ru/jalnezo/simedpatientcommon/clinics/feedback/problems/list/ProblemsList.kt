/*
 * Shows the active patient's feedback problems as a list and lets the user create a new one.
 * ProblemsList gets the active user from UserDataViewModel and the categories and problems from
 * ProblemsListViewModel, both owned by the host activity, and draws each entry with ProblemItem.
 * Categories load once; problems load whenever the active user changes and again on each resume
 * after that first load. The add dialog, on success, hides the keyboard and navigates to the
 * created problem.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.addProblem.AddProblemDialog
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory
import ru.jalnezo.simedpatientcommon.core.entities.ShortProblemInfo
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PageHeaderDefaultPaddings
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * Draws one problem row; tapping anywhere in it passes the problem's problemId to onClick.
 */
@Composable
fun ProblemItem(
    problem: ShortProblemInfo,
    categories: List<ProblemCategory>,
    onClick: (Long) -> Unit
) {
    // Recomputed only when problem or categories change; a categoryId absent from the list, e.g. 7
    // when categories hold ids 1 to 3, yields the no-category label.
    val categoryName = remember(problem, categories){
        categories.firstOrNull { it.id == problem.categoryId }?.name ?: "Без категории"
    }
    // A count of 0 gives the no-comments text, while 3 gives "Комментариев: 3".
    val messagesText = if (problem.messagesCount == 0) "Нет комментариев" else "Комментариев: ${problem.messagesCount}"
    Column(
        modifier = Modifier
            .clickable { onClick(problem.problemId) }
            .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    )
    {
        Row(
            verticalAlignment = Alignment.Top
        ){
            // The weight gives the title the width left over by the status block, so long titles
            // wrap instead of pushing the status off the row; an empty message shows a placeholder
            // title.
            Text(
                text = problem.message.ifEmpty { "Без названия" },
                fontSize = 19.sp,
                color = colorResource(id = R.color.colorBlackText),
                modifier = Modifier.weight(0.9f)
            )
            Row(
                modifier = Modifier.padding(top = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The dot appears before the state name only when the problem has unread content.
                if (problem.hasUnread)
                    Image(
                        painter = painterResource(id = R.drawable.ic_dot),
                        contentDescription = null,
                        modifier = Modifier.padding(start = 5.dp)
                    )
                Text(
                    text = problem.state.stateName,
                    fontSize = 12.sp,
                    color = colorResource(id = R.color.colorTextThird),
                    modifier = Modifier.padding(start = 5.dp)
                )
            }
        }
        Text(
            text = categoryName,
            fontSize = 12.sp,
            color = colorResource(id = R.color.colorBlackText),
            fontWeight = FontWeight.Bold
        )
        Text(
            text = messagesText,
            fontSize = 12.sp,
            color = colorResource(id = R.color.colorTextThird)
        )
    }
}

@Composable
fun ProblemsList(
    navigateToProblem: (Long)->Unit
) {
    // The cast throws if the current activity is not a ComponentActivity; passing it to
    // viewModel() makes both models activity-scoped, so their state outlives this composable.
    val context = LocalActivity.current as ComponentActivity
    val scope = rememberCoroutineScope()
    val userModel: UserDataViewModel = viewModel(context)
    val problemsModel: ProblemsListViewModel = viewModel(context)

    // Set only after the first load for a user has started, so the resume handler does not reload
    // before a user is known.
    var isInitialized by remember { mutableStateOf(false) }
    // Starts true so the very first load shows the full-screen indicator.
    var isUserSwitched by remember { mutableStateOf(true) }
    val activeUser by userModel.activeUser.collectAsState()
    val categories by problemsModel.categories.collectAsState()
    val isCategoriesLoading by problemsModel.isCategoriesLoading.collectAsState()
    val categoriesError by problemsModel.categoriesError.collectAsState()
    val list by problemsModel.problems.collectAsState()
    val isLoading by problemsModel.isLoading.collectAsState()
    val error by problemsModel.error.collectAsState()
    var showAddProblemDialog by remember { mutableStateOf(false) }

    // Categories load once while this composable stays in composition, not on each resume.
    LaunchedEffect(Unit) {
        problemsModel.loadCategories()
    }

    // Refreshes the list on every resume once initialized; activeUser is copied to a local so the
    // null check and the PatientId read use the same value.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        val activeAccount = activeUser
        if (activeAccount != null && isInitialized) problemsModel.loadProblems(activeAccount.PatientId)
    }

    // Runs again for each new active user, re-arming isUserSwitched so that user's load shows the
    // indicator; a null user leaves everything unchanged.
    LaunchedEffect(activeUser) {
        activeUser?.also {
            problemsModel.loadProblems(it.PatientId)
            isInitialized = true
            isUserSwitched = true
        }
    }

    // Clears isUserSwitched once a load has finished, so later resume refreshes reload silently
    // without the full-screen indicator.
    LaunchedEffect(isLoading, isInitialized) {
        if (!isLoading && isUserSwitched && isInitialized) isUserSwitched = false
    }

    // The dialog stays composed only while the flag is true; both callbacks clear it.
    if (showAddProblemDialog) AddProblemDialog(
        closeDialog = { showAddProblemDialog = false },
        onProblemCreated = { createdId ->
            showAddProblemDialog = false
            // Hide the keyboard before opening the created problem
            val currentFocus = context.currentFocus
            if (currentFocus != null) {
                // The safe cast leaves imm null if the service is not an InputMethodManager, and
                // the hide call is then skipped.
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(currentFocus.windowToken, 0)
            }
            scope.launch {
                // Navigation runs in the composition's scope, which is cancelled if this
                // composable leaves composition.
                navigateToProblem(createdId)
            }
        }
    )

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        PageHeader(
            "Мои обращения",
            paddings = PageHeaderDefaultPaddings(bottom = 10.dp)
        )
        PrimaryButton(
            "Создать обращение",
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp, bottom = 5.dp),
            onClick = { showAddProblemDialog = true }
        )
        ListBorder()
        Box (
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ){
            // An error from either problems or categories replaces the content with one shared
            // message; without categories nothing is shown, since rows need them for names.
            if (error.isNullOrEmpty() && categoriesError.isNullOrEmpty()){
                if (categories.isNotEmpty()) {
                    // The placeholder waits for loading to finish, so an empty list during a fetch
                    // does not flash "no problems".
                    if (list.isEmpty() && !isLoading) PlaceholderText(
                        "Нет обращений",
                        modifier = Modifier
                            .fillMaxSize()
                            .wrapContentSize()
                    ) else LazyColumn {
                        // Each row receives the full category list so it can resolve its own
                        // category name.
                        items(list){
                            ProblemItem(it, categories, navigateToProblem)
                        }
                    }
                }
            } else PrimaryTextError(
                text = "Не удалось загрузить обращения. Проверьте подключение к интернету.",
                modifier = Modifier
                    .fillMaxSize()
                    .wrapContentSize()
                    .padding(horizontal = 15.dp),
                textAlign = TextAlign.Center
            )
            // Drawn last in the Box, so it overlays the content, and only during a load that
            // follows a user switch.
            if ((isLoading || isCategoriesLoading) && isUserSwitched) FullScreenLoadingIndicator()
        }
    }
}
