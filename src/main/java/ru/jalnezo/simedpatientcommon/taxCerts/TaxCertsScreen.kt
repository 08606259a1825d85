/*
 * Declares serializable route objects for a taxation section and registers its entry route,
 * TaxationRoute, in a navigation graph, where TaxationScreen is shown. The list, request,
 * identity-document and certificate-view routes name destinations inside that screen's own graph.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import kotlinx.serialization.Serializable

@Serializable
object TaxationRoute

// Destinations of the section's inner graph (TaxationScreen)
@Serializable
object TaxationListRoute

@Serializable
object TaxationRequestRoute

@Serializable
object TaxationIdentityDocRoute

@Serializable
object TaxationCertViewRoute

/**
 * Navigation options come entirely from the caller.
 */
fun NavController.navigateToTaxation(navOptions: NavOptions) {
    this.navigate(TaxationRoute, navOptions)
}

fun NavGraphBuilder.TaxCertsScreen(
) {
    composable<TaxationRoute>() {
        TaxationScreen()
    }
}

@Composable
fun TaxationScreen() = ComposableSingletonsTaxCertsScreenKt.taxCertsNavLambda()
