/*
 * Declares type-safe routes for the branch screens, NavController extensions that push them, and a
 * nested graph registering the list, single-branch and map destinations under BranchesRoute. The
 * graph's start destination depends on singleBranch: a non-null id opens that branch's page
 * directly, and null opens the list. Callbacks built inside each destination route through the
 * same NavController and its extensions. The callers' lambdas are passed on unchanged.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.toRoute
import kotlinx.serialization.Serializable
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.navigateToWorkers
import ru.jalnezo.simedpatientcommon.clinics.promotion.navigateToPromotionView
import ru.jalnezo.simedpatientcommon.clinics.service.navigateToServices
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel

/**
 * Markers
 */
@Serializable
internal object BranchesRoute

/**
 * Single destination
 */
@Serializable
internal object BranchListRoute

/**
 * The branchId is stored as a route argument, so toRoute can read it back from the back stack
 * entry.
 */
@Serializable
internal data class BranchRoute(
    val branchId: Int,
)

@Serializable
internal data class BranchMapRoute(
    val branchId: Int,
)

/**
 * Navigation to destinations
 */

fun NavController.navigateToBranches(navOptions: NavOptions) {
    /**
     * Navigating to the graph's marker route opens whichever start destination BranchesScreen
     * chose.
     */
    navigate(BranchesRoute, navOptions)
}

fun NavController.navigateToBranch(branchId: Int, navOptions: NavOptions? = null) {
    navigate(BranchRoute(branchId), navOptions)
}

/**
 * Only branchId is taken from the model, so both overloads produce the same route.
 */
fun NavController.navigateToBranch(branch: BranchDataModel, navOptions: NavOptions? = null) {
    navigate(BranchRoute(branchId = branch.branchId), navOptions)
}

fun NavController.navigateToMap(branchId: Int, navOptions: NavOptions? = null) {
    navigate(BranchMapRoute(branchId), navOptions)
}

/*
 * Navigation graphs
 */
fun NavGraphBuilder.BranchesScreen(
    navController: NavController,
    navigateToRecord: (branchId: Int) -> Unit,
    navigateToEditDMS: () -> Unit,
    singleBranch: Int?,
    branchAdditionalInfo: (@Composable () -> Unit)?,
    branchBottomInfo: (@Composable () -> Unit)?,
    showPromotionsOnBranchPage: Boolean,
    showPromotionsOnMainPage: Boolean
) {

    // In single-branch mode the list is skipped and the branch page gets no custom slide
    // transitions.
    val isSingleBranch = singleBranch != null

    // Typed as Any because the two routes share no other common type; for example, singleBranch =
    // 5 starts at BranchRoute(5).
    val startDestination: Any = if (singleBranch != null) {
        BranchRoute(singleBranch)
    } else {
        BranchListRoute
    }

    navigation<BranchesRoute>(startDestination = startDestination) {
        composable<BranchListRoute> {
            val onPromotion = remember(navController) { { navController.navigateToPromotionView() } }
            val onBranch = remember(navController) { { branchId: BranchDataModel -> navController.navigateToBranch(branchId) } }
            // The record action from the list always passes the fixed id 0.
            val onRecord = remember(navigateToRecord) { { navigateToRecord(0) } }
            BranchesPage(showPromotionsOnMainPage, onPromotion, navigateToEditDMS, onBranch, onRecord)
        }

        // A null transition leaves animation to the enclosing defaults. No exitTransition is set
        // here, so leaving forward always uses the defaults.
        composable<BranchRoute>(
            enterTransition = if (!isSingleBranch) {
                {
                    slideInHorizontally(
                        initialOffsetX = { fullWidth -> fullWidth }
                    )
                }
            } else null,
            popEnterTransition = if (!isSingleBranch) {
                {
                    slideInHorizontally()
                }
            } else null,
            popExitTransition = if (!isSingleBranch) {
                {
                    slideOutHorizontally(
                        targetOffsetX = { fullWidth -> fullWidth }
                    )
                }
            } else null,
        ) {
            // Decodes the destination's arguments from the back stack entry.
            val branchId = it.toRoute<BranchRoute>().branchId
            val onPromotion = remember(navController) { { navController.navigateToPromotionView() } }
            // Keyed on branchId so the lambda is rebuilt for a new branch. Its Int parameter is
            // ignored in favour of the route's id.
            val onServices = remember(navController, branchId) { { _: Int -> navController.navigateToServices(branchId) } }
            val onWorkers = remember(navController, branchId) { { _: Int -> navController.navigateToWorkers(branchId) } }
            val onMap = remember(navController, branchId) { { _: Int -> navController.navigateToMap(branchId) } }
            // The Boolean result of popBackStack is discarded to fit the () -> Unit type.
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            BranchPage(branchId, showPromotionsOnBranchPage, isSingleBranch, branchAdditionalInfo, branchBottomInfo, onPromotion, navigateToRecord, onServices, onWorkers, onMap, navigateToEditDMS, onBack)
        }

        // The map enters from the right edge, exits by sliding left, and on back returns off to
        // the right.
        composable<BranchMapRoute>(
            enterTransition = {
                slideInHorizontally(
                    initialOffsetX = { fullWidth -> fullWidth }
                )
            },
            exitTransition = {
                slideOutHorizontally()
            },
            popEnterTransition = {
                slideInHorizontally()
            },
            popExitTransition = {
                slideOutHorizontally(
                    targetOffsetX = { fullWidth -> fullWidth }
                )
            },
        ) {
            // The back stack entry is passed along so the content can read its BranchMapRoute
            // arguments.
            branchMapContent(it)
        }
    }
}
