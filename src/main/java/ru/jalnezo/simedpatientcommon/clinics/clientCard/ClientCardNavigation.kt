/*
 * Wires the client card into type-safe navigation: the serializable BarcodeRoute object is the
 * destination key, navigateToClientCard navigates to it with the caller's options, and
 * ClientCardScreen registers it, installing ExitAppBackHandler before rendering ClientCardPage
 * with the caller's card view.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import kotlinx.serialization.Serializable
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

@Serializable
object BarcodeRoute

fun NavController.navigateToClientCard(navOptions: NavOptions) =
    navigate(route = BarcodeRoute, navOptions)

fun NavGraphBuilder.ClientCardScreen(
    cardView: @Composable ((UserDataModel?) -> Unit),
) {
    composable<BarcodeRoute> {
        ExitAppBackHandler()

        ClientCardPage(
            cardView
        )
    }
}
