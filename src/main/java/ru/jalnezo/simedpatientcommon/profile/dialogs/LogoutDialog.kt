/*
 * Wraps the shared confirmation dialog with fixed Russian logout text and passes both callbacks
 * through unchanged.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog

@Composable
fun LogoutDialog(onAccept: () -> Unit, onDismiss:()->Unit){
    // ConfirmationDialog decides which buttons invoke onAccept or onDismiss, not this wrapper.
    ConfirmationDialog(
        title = "Выход из профиля",
        message = "После выхода из профиля работа в приложении будет невозможна.\nПотребуется снова пройти процедуру регистрации.\nВы уверены, что хотите выйти из профиля?",
        onAccept = onAccept,
        onDismiss = onDismiss,
    )
}
