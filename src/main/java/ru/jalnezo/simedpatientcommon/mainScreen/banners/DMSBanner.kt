/*
 * Shows a closable banner asking the user to fill in their DMS policy details. It hands the close
 * callback and the fill-in action's navigation callback to ClosableBanner.
 */
package ru.jalnezo.simedpatientcommon.mainScreen.banners

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.jalnezo.simedpatientcommon.ui.ClosableBanner

@Composable
fun DMSBanner(
    onNavigateToEditDMS: () -> Unit,
    onClose: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) =
    ClosableBanner(
        "Записывайтесь на прием по ДМС",
        "Для записи на прием по ДМС заполните данные вашего полиса ДМС",
        "Заполнить",
        onClose,
        onNavigateToEditDMS,
        modifier,
    )
