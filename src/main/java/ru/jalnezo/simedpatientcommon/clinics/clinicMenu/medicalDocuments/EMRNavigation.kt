/*
 * Registers the EMR screen in a navigation graph under the serializable EMRRoute key, and lets a
 * NavController open that destination with options the caller supplies.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import kotlinx.serialization.Serializable

@Serializable
object EMRRoute

fun NavController.navigateToEMR(navOptions: NavOptions) =
    navigate(route = EMRRoute, navOptions = navOptions)

fun NavGraphBuilder.EMRScreen() {
    composable<EMRRoute>(content = ComposableSingletonsEMRNavigation.emrDestination)
}
