/*
 * Declares the routes and NavController extensions for a FAQ and feedback section, and registers
 * its nested navigation graph. FAQScreen builds a graph under ProblemsMenuRoute. Its ProblemsRoute
 * screen shows FAQPage alone when the UseFeedBack setting is off. Otherwise it shows a Scaffold
 * whose bottom bar has two text tabs, which drive a separate inner NavController between FAQRoute
 * and ProblemsListRoute. The showProblems argument of ProblemsRoute picks the tab the inner host
 * starts on, and ProblemMessages is a sibling destination with its own slide transitions.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.navOptions
import androidx.navigation.navigation
import androidx.navigation.toRoute
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.serialization.Serializable
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list.ProblemsList
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

/** The FAQ graph. */
@Serializable
object ProblemsMenuRoute

/** Tabs of the inner host: frequent questions and my problems. */
@Serializable
object FAQRoute

/**
 * Route of the "Мои обращения" tab; the inner host starts here when showProblems is true.
 */
@Serializable
object ProblemsListRoute

/**
 * Navigates with ProblemsRoute's default arguments, and unlike the other two helpers it requires
 * navOptions.
 */
fun NavController.navigateToFAQ(navOptions: NavOptions) = this.navigate(
    route = ProblemsRoute(), navOptions = navOptions
)

/**
 * Sets showProblems to true, so the inner host opens on the problems list instead of the FAQ tab.
 */
fun NavController.navigateToProblems(
    navOptions: NavOptions? = null
) = this.navigate(
    route = ProblemsRoute(
        showProblems = true
    ), navOptions = navOptions
)

/**
 * The clinicId comes from DataPathDefault.clinicIdLoadFromXml, using the controller's own context,
 * and is read at the moment of navigation.
 */
fun NavController.navigateToProblemMessages(
    problemId: Long,
    navOptions: NavOptions? = null
) = this.navigate(
    route = ProblemMessages(
        clinicId = DataPathDefault.clinicIdLoadFromXml(context),
        problemId = problemId
    ), navOptions = navOptions
)

/**
 * The navigateToProblem callback is handed unchanged to ProblemsList, and it fires with the id of
 * the chosen problem.
 */
fun NavGraphBuilder.FAQScreen(
    navigateToProblem: (Long) -> Unit
) {
    navigation<ProblemsMenuRoute>(
        startDestination = ProblemsRoute()
    ) {
        composable<ProblemsRoute> { backStackEntry ->
            val context = LocalContext.current
            // This inner controller exists per ProblemsRoute entry and is separate from the outer
            // controller, so tab switches never touch the outer back stack.
            val faqNavController = rememberNavController()
            val navBackStackEntry by faqNavController.currentBackStackEntryAsState()
            // This value is read once when the entry is first composed, and it fixes the inner
            // start destination.
            val showProblems = remember {
                backStackEntry.toRoute<ProblemsRoute>().showProblems
            }
            // The setting is read once and kept, so a change while this screen is shown does not
            // swap layouts until the entry is composed anew.
            val useFeedback = remember {
                SettingsManager.getBooleanOption(context, SettingType.UseFeedBack)
            }
            // In this branch no tabs or inner NavHost are built, and the remembered inner
            // controller stays unused.
            if (!useFeedback) {
                ExitAppBackHandler()
                FAQPage()
            } else {
                Scaffold(
                    containerColor = colorResource(id = R.color.colorWhite),
                    bottomBar = {
                        BottomAppBar(
                            containerColor = colorResource(id = R.color.colorBackgroundGray),
                            content = {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 15.dp),
                                    horizontalArrangement = Arrangement.SpaceEvenly,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    listOf(
                                        "Частые вопросы" to FAQRoute,
                                        "Мои обращения" to ProblemsListRoute
                                    ).forEach { item ->
                                        val isSelected = navBackStackEntry?.destination?.hasRoute(item.second::class) == true
                                        // The lambda is keyed on the controller and the item, so
                                        // it keeps its identity across recompositions.
                                        val onItemClick: () -> Unit = remember(faqNavController, item) {
                                            {
                                                // The click pops back to the inner start
                                                // destination, saving its state. The start is
                                                // FAQRoute or ProblemsListRoute, depending on
                                                // showProblems. For example, with FAQRoute as start,
                                                // tapping "Мои обращения" pops to FAQRoute, saves
                                                // its state and pushes ProblemsListRoute.
                                                faqNavController.navigate(route = item.second, navOptions = navOptions {
                                                    popUpTo(faqNavController.graph.findStartDestination().id) {
                                                        saveState = true
                                                    }
                                                    // Restores any saved state of the target tab.
                                                    // launchSingleTop stops a second tap on the selected
                                                    // tab from stacking a duplicate.
                                                    restoreState = true
                                                    launchSingleTop = true
                                                })
                                            }
                                        }
                                        TextButton(
                                            onClick = onItemClick,
                                            colors = ButtonDefaults.textButtonColors(
                                                contentColor = colorResource(id = R.color.colorPrimary)
                                            )
                                        ) {
                                            // The explicit color overrides the button's
                                            // contentColor. The selected tab is primary, 18sp and
                                            // bold; any other tab is black, 16sp and normal.
                                            Text(
                                                text = item.first,
                                                color = if (isSelected) colorResource(id = R.color.colorPrimary) else
                                                    colorResource(id = R.color.colorBlackText),
                                                fontSize = if (isSelected) 18.sp else 16.sp,
                                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                            )
                                        }
                                    }
                                }
                            }

                        )
                    }
                ) { paddings ->
                    NavHost(
                        navController = faqNavController,
                        startDestination = if (showProblems) ProblemsListRoute else FAQRoute,
                        modifier = Modifier.padding(paddings)
                    ) {
                        composable<FAQRoute> { ComposableSingletonsFAQNavigationKt.faqDestination(this, it) }
                        composable<ProblemsListRoute> {
                            // Only the problems list tab installs ExitAppBackHandler here, and the
                            // FAQ tab above installs none.
                            ExitAppBackHandler()
                            ProblemsList(
                                navigateToProblem = navigateToProblem,
                            )
                        }
                    }
                }
            }
        }
        // Entering slides in from half the width to the right, for example from 540px on a 1080px
        // screen. Exit uses the default offset toward the left, pop-enter comes from the left, and
        // pop-exit leaves toward the right half, each combined with a fade.
        composable<ProblemMessages>(
            enterTransition = {
                slideInHorizontally(initialOffsetX = { fullWidth -> fullWidth / 2 }) + fadeIn()
            },
            exitTransition = {
                slideOutHorizontally() + fadeOut()
            },
            popEnterTransition = {
                slideInHorizontally() + fadeIn()
            },
            popExitTransition = {
                slideOutHorizontally(targetOffsetX = { fullWidth -> fullWidth / 2 }) + fadeOut()
            }
        ) {
            ComposableSingletonsFAQNavigationKt.problemMessagesDestination(this, it)
        }
    }
}
