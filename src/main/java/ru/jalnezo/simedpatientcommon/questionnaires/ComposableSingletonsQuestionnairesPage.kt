/*
 * Holds one composable lambda in a stable object so the same instance is reused. It draws a
 * questionnaire section header inside a row, and the header text gets weight 0.9 relative to its
 * row siblings.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.Modifier
import ru.jalnezo.simedpatientcommon.ui.CollapsibleLazyColumnTextSectionHeader

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
@Stable
internal object ComposableSingletonsQuestionnairesPage {
    // Section header of the collapsible list: shows the content type's text
    @JvmField
    internal var sectionHeader: @Composable() (RowScope.(QuestionnairesContentType) -> Unit) =
        { contentType ->
            CollapsibleLazyColumnTextSectionHeader(contentType.text, modifier = Modifier.weight(0.9f))
        }
}
