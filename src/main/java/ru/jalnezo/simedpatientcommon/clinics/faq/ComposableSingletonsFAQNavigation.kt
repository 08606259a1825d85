/*
 * Holds composable destination bodies for navigation: the FAQ screen, which also installs the
 * exit-app back handler, and the problem dialog page, whose problem id is read from the typed
 * route.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages.ProblemDialogPage
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

internal object ComposableSingletonsFAQNavigationKt {
    val faqDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        ExitAppBackHandler()
        FAQPage()
    }

    /**
     * toRoute decodes the back stack entry's arguments into ProblemMessages, and only problemId is
     * passed on.
     */
    val problemMessagesDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        val route = backStackEntry.toRoute<ProblemMessages>()
        ProblemDialogPage(route.problemId)
    }
}
