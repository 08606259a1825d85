/*
 * Registers the reception-records destination in the navigation graph and adds a helper that
 * navigates to it using the clinic id read by DataPathDefault. The screen keeps two pieces of
 * remembered UI state: single-record mode, seeded from the route, and the install-app dialog flag.
 * The callbacks of ReceptionRecordsPage flip these flags, and forwarding to a record goes through
 * a NextFragment wrapper.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

/**
 * The clinic id comes from DataPathDefault rather than from the caller, so branchId and
 * singleRecordMode take the route defaults of 0 and false.
 */
fun NavController.navigateToReceptionRecords(navOptions: NavOptions) {
    navigate(
        route = ReceptionRecordsRoute(
            clinicId = DataPathDefault.clinicIdLoadFromXml(this.context)
        ),
        navOptions = navOptions
    )
}

fun NavGraphBuilder.ReceptionRecordsScreen(
    navigateToRecord: () -> Unit
) {
    composable<ReceptionRecordsRoute> { backStackEntry ->
        val routeData: ReceptionRecordsRoute = backStackEntry.toRoute()

        // The route value only seeds this state; after that, navigateToListFragment can switch the
        // page to list mode without navigating again.
        var isSingleRecordMode by remember {
            mutableStateOf(routeData.singleRecordMode)
        }

        var showInstallAppForOnlineReceptionDialog by remember {
            mutableStateOf(false)
        }

        ExitAppBackHandler()

        if (showInstallAppForOnlineReceptionDialog) {
            InstallAppForOnlineReceptionDialog {
                showInstallAppForOnlineReceptionDialog = false
            }
        }

        // Keyed on navigateToRecord, so the wrapper is rebuilt only when the callback instance
        // changes and the page gets the same object across recompositions.
        val recordFragment = remember(navigateToRecord) {
            NextFragment { navigateToRecord() }
        }

        ReceptionRecordsPage(
            mClinicId = routeData.clinicId,
            mBranchId = routeData.branchId,
            singleRecordMode = isSingleRecordMode,
            startReceptionRecordFragment = recordFragment,
            onInstallAppForOnlineReception = {
                showInstallAppForOnlineReceptionDialog = true
            },
            navigateToListFragment = {
                isSingleRecordMode = false
            }
        )
    }
}
