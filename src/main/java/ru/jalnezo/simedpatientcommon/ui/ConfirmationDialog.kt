/*
 * Wraps the Material 3 AlertDialog as a yes/no confirmation. One overload takes any composable
 * body, and the other renders a plain message string through it. Both colour the buttons with the
 * primary colour on a white container.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign

import ru.jalnezo.simedpatientcommon.R

@Composable
fun ConfirmationDialog(
    title: String?,
    textAlign: TextAlign? = null,
    onAccept: () -> Unit,
    onDecline: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    dismissButtonText: String = "НЕТ",
    acceptButtonText: String = "ДА",
    content: @Composable () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onAccept, colors = ButtonDefaults.textButtonColors(contentColor = colorResource(R.color.colorPrimary))) { Text(acceptButtonText) }
        },
        dismissButton = {
            TextButton(onClick = onDecline ?: onDismiss, colors = ButtonDefaults.textButtonColors(contentColor = colorResource(R.color.colorPrimary))) { Text(dismissButtonText) }
        },
        title = if (title != null) { { TextH3(title, textAlign = textAlign) } } else { null },
        text = content,
        containerColor = colorResource(R.color.colorWhite)
    )
}

@Composable fun ConfirmationDialog(
    title: String?,
    message: String,
    textAlign: TextAlign? = null,
    onAccept: () -> Unit,
    onDecline: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    dismissButtonText: String = "НЕТ",
    acceptButtonText: String = "ДА") {
    // This overload sends textAlign to the message text and passes null for the title, so the
    // alignment affects only the body.
    ConfirmationDialog(title, textAlign = null, onAccept, onDecline, onDismiss, dismissButtonText, acceptButtonText) { PrimaryText(message, textAlign = textAlign) }
}
