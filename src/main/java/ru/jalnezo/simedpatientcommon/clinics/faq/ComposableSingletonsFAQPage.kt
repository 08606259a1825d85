/*
 * Supplies the FAQ list's composable pieces: a collapsible header per category, and each question
 * row followed by a divider unless it is the category's last.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQCategory
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQQuestion
import ru.jalnezo.simedpatientcommon.ui.CollapsibleLazyColumnTextSectionHeader

internal object ComposableSingletonsFAQPageKt {
    /**
     * The title takes a 0.9 weight share of the row's remaining width.
     */
    val categoryHeader: @Composable RowScope.(FAQCategory) -> Unit = { category ->
        CollapsibleLazyColumnTextSectionHeader(category.name, Modifier.weight(0.9f))
    }

    /**
     * index is zero-based within the category, so with categoryQuestionsCount 3, indices 0 and 1
     * draw a divider and 2 does not; a count of 1 draws none.
     */
    val questionItem: @Composable (FAQQuestion, Int, Int) -> Unit = { question, index, categoryQuestionsCount ->
        FAQQuestionItem(question)
        // Divider between questions, none after the last one
        if (index < categoryQuestionsCount - 1) {
            HorizontalDivider()
        }
    }
}
