/*
 * Renders a frequently asked questions screen. FAQPage reads the question sections, a loading flag
 * and an error from an activity-scoped FAQViewModel, starts a fetch on entry, and shows either a
 * loading indicator, an error message, an empty placeholder or a collapsible list of sections. It
 * drops sections without questions, orders the rest by their order field, and finds each section's
 * questions through a map keyed by section id.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQQuestion
import ru.jalnezo.simedpatientcommon.ui.CollapsibleLazyColumn
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PageHeaderDefaultPaddings
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

@Composable
internal fun FAQQuestionItem(question: FAQQuestion) {
    Column(
        modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp)
    ) {
        Text(question.question, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        // The answer goes through LinkifyText in the secondary text colour, below the bold
        // question.
        LinkifyText(
            question.answer,
            color = colorResource(R.color.colorTextSecondary)
        )
    }
}

@Composable
fun FAQPage() {
    // The cast assumes the host is a ComponentActivity. The view model is scoped to the activity,
    // so every FAQPage in that activity shares one FAQViewModel and its loaded data.
    val activity = LocalActivity.current as ComponentActivity
    val viewModel: FAQViewModel = viewModel(viewModelStoreOwner = activity)

    val faqFull by viewModel.faq.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    // This is recomputed only when faqFull changes. For example, sections with order 3, 1 and 2,
    // where section 2 has no questions, are shown as 1 then 3.
    val faq = remember(faqFull) {
        faqFull.filter { it.questions.isNotEmpty() }.sortedBy { it.order }
    }
    // The map is built from the unfiltered list, so it covers every shown section. If two sections
    // share an id, the later one wins.
    val faqContent = remember(faqFull) {
        faqFull.associate { it.id to it.questions }
    }

    // The Unit key runs fetch once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { viewModel.fetch() }

    Column {
        PageHeader(
            stringResource(R.string.header_faq),
            paddings = PageHeaderDefaultPaddings(bottom = 15.dp)
        )
        // The order of checks matters: while loading, any old error or list is hidden, and an
        // error hides the list.
        when {
            isLoading -> FullScreenLoadingIndicator()
            error != null -> PrimaryTextError(
                "Не удалось загрузить данные. Проверьте подключение к интернету. Ошибка: $error",
                modifier = Modifier.fillMaxSize().wrapContentSize(),
                textAlign = TextAlign.Center
            )
            faq.isEmpty() -> PlaceholderText("Нет часто задаваемых вопрсов", Modifier.fillMaxSize().wrapContentSize())
            else -> {
                // sectionKey returns the section id, which matches the keys of faqContent.
                CollapsibleLazyColumn(
                    sections = faq,
                    sectionContent = faqContent,
                    header = ComposableSingletonsFAQPageKt.categoryHeader,
                    sectionKey = { id },
                    itemRender = ComposableSingletonsFAQPageKt.questionItem
                )
            }
        }
    }
}
