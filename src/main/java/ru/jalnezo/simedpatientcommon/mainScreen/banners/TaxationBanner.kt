/*
 * Shows a closable banner that invites the user to order a tax certificate in the app, using fixed
 * Russian texts; accept calls onNavigateToTaxationRequest and close is passed straight to
 * ClosableBanner.
 */
package ru.jalnezo.simedpatientcommon.mainScreen.banners

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ru.jalnezo.simedpatientcommon.ui.ClosableBanner

@Composable
fun TaxationBanner(
    onNavigateToTaxationRequest: () -> Unit,
    onClose: (closable: Boolean) -> Unit,
    modifier: Modifier = Modifier
){
    ClosableBanner(
        title = "Справка для налоговой" ,
        message ="Закажите справку для налоговой из приложения",
        buttonText = "Заказать",
        onClose = onClose,
        onAccept = onNavigateToTaxationRequest,
        modifier = modifier
    )
}
