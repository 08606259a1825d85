/*
 * Draws one patient row and routes its tap by whether the model holds a non-empty barcode for that
 * patient. The barcode check is remembered per user value, so a barcode issued later appears only
 * after the user object changes or the row is composed again. Authorized patients are selected and
 * confirmed at once; others go to the clinic confirmation flow.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.UserAvatar
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextH4

/**
 * One patient in SelectUserDialog. A tap on an authorized patient selects and confirms them; a
 * patient still waiting for the clinic's approval opens the clinic confirmation dialog instead.
 */
@Composable
fun SelectUserItem(
    user: UserDataModel,
    model: UserDataViewModel,
    onShowClinicConfirmationDialog: (patientId: Int) -> Unit,
    selectedId: Int?,
    onSelect: (Int?) -> Unit,
    onResult: (Boolean?) -> Unit
) {
    // Authorized means the clinic has issued a barcode for this patient.
    val isAuthorized = remember(user) { model.getUserBarcode(user.PatientId).isNotEmpty() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The isAuthorized check decides the whole tap path.
                if (isAuthorized) {
                    onSelect(user.PatientId)
                    // The selection is reported before the result, so the chosen id is already set
                    // when onResult(true) is handled.
                    onResult(true)
                } else {
                    // A patient without a barcode is never selected here: neither onSelect nor
                    // onResult is called.
                    onShowClinicConfirmationDialog(user.PatientId)
                }
            }
            .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar is drawn disabled for unauthorized patients.
        UserAvatar(user, enabled = isAuthorized)
        Column(modifier = Modifier.weight(1f)) {
            TextH4(user.FIO())
            // An unauthorized patient shows the waiting-for-clinic note in place of the birth
            // date.
            SecondaryText(if (isAuthorized) user.birthdateText() else "Ожидает подтверждения клиникой")
        }
        // The check mark animates in only on the row whose PatientId equals selectedId, so a null
        // selectedId marks no row.
        AnimatedVisibility(
            visible = user.PatientId == selectedId,
            content = SelectUserDialogSingletons.checkIcon
        )
    }
}
