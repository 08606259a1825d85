/*
 * Registers the questionnaires destination in the navigation graph under a serializable, type-safe
 * route. The destination shows QuestionnairesPage together with ExitAppBackHandler, and
 * navigateToQuestionnaires opens it with options supplied by the caller.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import kotlinx.serialization.Serializable
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

@Serializable
object QuestionnairesRoute

fun NavController.navigateToQuestionnaires(navOptions: NavOptions) {
    navigate(QuestionnairesRoute, navOptions)
}


fun NavGraphBuilder.QuestionnairesScreen() {
    composable<QuestionnairesRoute> {
        ExitAppBackHandler()
        QuestionnairesPage()
    }
}
