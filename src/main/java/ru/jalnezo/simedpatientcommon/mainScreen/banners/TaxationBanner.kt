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
    // Always closable. Header, text and button label are fixed strings, not string resources.
    ClosableBanner(
        header = "Справка для налоговой" ,
        text ="Закажите справку для налоговой из приложения",
        btnText = "Заказать",
        onClose = onClose,
        onClickBtn = onNavigateToTaxationRequest,
        modifier = modifier
    )
}
