package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable

/**
 * Navigates using the type-safe TaxationRoute object rather than a string route.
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
