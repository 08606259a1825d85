/*
 * Shows dialogs driven by two boolean flows of one activity-scoped SelectUserViewModel: a clinic
 * authentication waiting dialog and a user selection dialog. Choosing a user in the selection
 * dialog calls showUserAuthDialog with that user's id, which is how control passes to the
 * authentication dialog. Dismissing either dialog calls the model's matching hide method, and both
 * dialogs can open the add-profile screen.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicWaitingAuthenticationDialog
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.navigateToAddProfile

@Composable
fun UserSelectDialogs(
    navController: NavController,
) {
    // Throws if there is no current activity or it is not a ComponentActivity.
    val context = LocalActivity.current as ComponentActivity
    // Other screens that get the model from the same activity get this same instance, so they can
    // raise these dialogs by setting its flags.
    val selectUserModel: SelectUserViewModel = viewModel(viewModelStoreOwner = context)
    val showSelectUserDialog = selectUserModel.showSelectUserDialog.collectAsState()
    val showAuthUserDialog = selectUserModel.showAuthDialog.collectAsState()

    if(showAuthUserDialog.value) {
        val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
        // The remember keys keep the lambdas stable across recompositions while the model and
        // navController stay the same.
        ClinicWaitingAuthenticationDialog(
            clinicId,
            selectUserModel.authUser,
            onDismiss = remember(selectUserModel) {{ selectUserModel.hideUserAuthDialog() }},
            navigateToAddProfile = remember(navController) {{ navController.navigateToAddProfile() } }
        )
    }
    if(showSelectUserDialog.value) {
        // These are read as plain properties rather than flows, so new values show only when this
        // block recomposes.
        val mainUserMode = selectUserModel.mainUserMode
        val showCheckMark = selectUserModel.showCheckMark
        val nextFragment = selectUserModel.nextFragment

        SelectUserDialog(
            mainUserMode = mainUserMode,
            showCheckMark = showCheckMark,
            navigateToAddProfile = remember(navController) {{ navController.navigateToAddProfile() } },
            onDismiss = remember(selectUserModel) {{ selectUserModel.hideSelectUserDialog() }},
            onShowClinicConfirmationDialog = remember(selectUserModel) {{ selectUserId -> selectUserModel.showUserAuthDialog(selectUserId) }},
            nextFragment = nextFragment
        )
    }
}
