package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

// Shared composable lambdas for the identity document form.
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsIdentityDocumentForm {
    /**
     * Hint shown while the field is empty; it only shows the user the expected digit grouping.
     */
    internal val documentNumberPlaceholder: @Composable () -> Unit = {
        PlaceholderText("123-456-789 01")
    }
}
