/*
 * Hosts two dialogs driven by local state: a user-selection dialog and a clinic-authentication
 * waiting dialog for a user id. The content lambda receives callbacks that open either one.
 * Picking in the selection dialog can hand a user id to the auth dialog. A user id passed in from
 * outside is copied into local state, and the caller is asked to clear its own value.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicWaitingAuthenticationDialog
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment

@Composable
fun SelectUserContext(
    mainUserMode: Boolean = false,
    showCheckMark: Boolean = false,
    navigateToAddProfile: () -> Unit,
    nextFragment: NextFragment? = null,
    showClinicAuthDialogForUser: Int? = null,
    resetClinicAuthDialog: (() -> Unit)? = null,
    content: @Composable (
        showSelectUserDialog: () -> Unit,
        setShowForAuthUserDialog: (Int) -> Unit
    ) -> Unit
) {
    val context = LocalContext.current

    var showSelectUserDialog by remember { mutableStateOf(false) }
    var showForAuthUserDialog by remember { mutableStateOf<Int?>(null) }
    // The auth dialog stays up while a user id is set; its dismiss callback clears the id.
    showForAuthUserDialog?.let { uid ->
        val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
        ClinicWaitingAuthenticationDialog(
            clinicId,
            uid,
            {
                showForAuthUserDialog = null
            },
            navigateToAddProfile
        )
    }
    if (showSelectUserDialog) {
        SelectUserDialog(
            mainUserMode,
            showCheckMark,
            navigateToAddProfile,
            { showSelectUserDialog = false },
            { showForAuthUserDialog = it },
            nextFragment
        )
    }

    // Keyed on the incoming id, so once the caller resets it to null, the same id can open the
    // dialog again.
    LaunchedEffect(showClinicAuthDialogForUser) {
        if (showClinicAuthDialogForUser != null) {
            showForAuthUserDialog = showClinicAuthDialogForUser
            resetClinicAuthDialog?.invoke()
        }
    }
    content(
        {
            showSelectUserDialog = true
        },
        {
            showForAuthUserDialog = it
        }
    )
}
