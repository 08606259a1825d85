/*
 * Holds two fixed composable lambdas, each rendering one Text label, so every use shares a single
 * lambda instance.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Labels shown inside the TextButtons of the password page
object ComposableSingletonsPasswordPageKt {
    internal val logoutButtonText: @Composable RowScope.() -> Unit = {
        Text("Выйти из профиля")
    }

    internal val forgotPasswordButtonText: @Composable RowScope.() -> Unit = {
        Text("Я забыл пароль")
    }
}
