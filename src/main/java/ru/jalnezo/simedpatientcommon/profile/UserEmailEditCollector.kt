/*
 * Watches press interactions and sets a shared flag so the caller shows the email confirmation
 * dialog.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class UserEmailEditCollector(private val showEmailNeedConfirmDialog : MutableState<Boolean>) :
    FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Only a Release counts, so cancelled presses do nothing, and nothing here resets the flag
        // to false.
        when (value) {
            is PressInteraction.Release -> {
                showEmailNeedConfirmDialog.value = true
            }
            else -> {

            }
        }
    }

}
