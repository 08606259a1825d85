/*
 * Sits in front of document signing. It decides whether signing can open straight away, must wait
 * for an identity document to be entered, or is blocked. The composable links three
 * activity-scoped view models. Requests come through the sign view model's listener or its
 * continue flag and run into onRequestSigning. That routine either opens the signing dialog or
 * shows the set-identity dialog, whose accept action sets editUserId. A change in editUserId then
 * sends navigation to the identity-document screen. A successful document result feeds back
 * through flags that open signing or rerun the routine.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.SetIdentityDocumentDialog

@Composable
internal fun SetIdentityDocumentDialogs(navController: NavController) {
    // The cast throws unless the composition is hosted by a ComponentActivity.
    val activity = LocalActivity.current as ComponentActivity

    // With the activity as store owner, these instances outlive single navigation destinations, so
    // the listeners and editUserId set here are still there while the identity-document screen is
    // shown.
    val userDataViewModel = viewModel<UserDataViewModel>(viewModelStoreOwner = activity)
    val identityDocumentViewModel = viewModel<IdentityDocumentViewModel>(viewModelStoreOwner = activity)
    val signDocsViewModel = viewModel<SignDocsViewModel>(viewModelStoreOwner = activity)


    val showIdDialog = signDocsViewModel.showSetIdDialog.collectAsState()
    val legalPersonMode = signDocsViewModel.legalPersonMode.collectAsState()
    val onSetIdDocAccept = signDocsViewModel.onSetIdentityDoc.collectAsState()
    val continueSignContract = signDocsViewModel.continueSignDocs.collectAsState()
    val editUserId = signDocsViewModel.editUserId.collectAsState()
    val signDocType = signDocsViewModel.documentType.collectAsState()
    val identityDocumentCallback = identityDocumentViewModel.identityDocumentCallback.collectAsState()

    // The sign-request listener is registered once, when this composable first enters the
    // composition.
    LaunchedEffect(Unit) {
        signDocsViewModel.setOnSignRequestListener {
            onRequestSigning(
                signDocsViewModel, userDataViewModel, activity, identityDocumentViewModel
            )
        }
    }

    // This also runs on first composition, so a callback that starts out null clears any pending
    // edit target right away.
    LaunchedEffect(identityDocumentCallback.value) {
        if (identityDocumentCallback.value == null)
            signDocsViewModel.setEditUserIdentityDoc(null)
    }

    // A null id does nothing. An id of 0 pops back from the identity screen. Any other id selects
    // that patient and opens the identity-document screen.
    LaunchedEffect(editUserId.value) {
        editUserId.value?.let {
            if (it == 0) {
                navController.popBackStack()
            } else {
                identityDocumentViewModel.setCurrentUser(it)
                navController.navigateToIdentityDocument()
            }
        }
    }

    // The flag is reset before signing is retried, so a later true value restarts this effect
    // instead of leaving it stuck on true.
    LaunchedEffect(continueSignContract.value) {
        if (continueSignContract.value) {
            signDocsViewModel.setContinueSignDocs(false)
            onRequestSigning(
                signDocsViewModel, userDataViewModel, activity, identityDocumentViewModel
            )
        }
    }

    // Accepting hides the dialog and then runs the action that onRequestSigning passed to
    // setShowSetIdDialog. Hiding runs nothing.
    if (showIdDialog.value) {
        SetIdentityDocumentDialog(
            onHide = { signDocsViewModel.setShowSetIdDialog(false) },
            onAccept = {
                signDocsViewModel.setShowSetIdDialog(false);
                onSetIdDocAccept.value?.invoke()
            },
            legalPersonMode = legalPersonMode.value,
            docType = signDocType.value
        )
    }
}


// Minors need an identity document of their own and of the main (adult) user before signing.
private fun onRequestSigning(
    signDocsViewModel: SignDocsViewModel,
    userDataViewModel: UserDataViewModel,
    activity: ComponentActivity,
    identityDocumentViewModel: IdentityDocumentViewModel
) {
    // The mode chooses which user's contract state, record and document status are read. The !!
    // below requires the chosen user to be loaded already.
    val isActiveUserMode = signDocsViewModel.isActiveUserMode.value
    val isContractSigned = if (isActiveUserMode) {
        userDataViewModel.activeUserIsContractSigned.value
    } else {
        userDataViewModel.isCurrentUserContractSigned.value
    }
    val user = if (isActiveUserMode) {
        userDataViewModel.activeUser.value!!
    } else {
        userDataViewModel.currentUser.value!!
    }
    val identityDocumentStatus = if (isActiveUserMode)
        userDataViewModel.activeUserIdentityDocumentStatus.value
    else
        userDataViewModel.currentUserIdentityDocStatus.value
    val signDocType = signDocsViewModel.documentType.value

    // If the contract is already signed, or contract signing is turned off, the signing dialog
    // opens with no age or document checks.
    if ((signDocType == SignDocumentType.Contract && isContractSigned == true)
        || !userDataViewModel.isContractSigningEnabled
    ) {
        signDocsViewModel.setShowSignDocsDialog(true)
        return
    }
    // A minor signing an unsigned contract or an EGISZ consent or refusal needs an adult main
    // user. For example, with legalAge 18, a user aged 14 and a main user aged 16, a toast is
    // shown and the routine stops.
    if (((signDocType == SignDocumentType.Contract && isContractSigned == false && userDataViewModel.isContractSigningEnabled)
                || signDocType == SignDocumentType.EGISZConsent
                || signDocType == SignDocumentType.EGISZRefusal)
        && user.age < userDataViewModel.legalAge
    ) {
        val mainUser = userDataViewModel.mainUser.value!!
        if (mainUser.age < userDataViewModel.legalAge) {
            Toast.makeText(
                activity,
                if (signDocType == SignDocumentType.Contract)
                    activity.resources.getString(R.string.sign_contract_need_legal_person)
                else
                    activity.resources.getString(R.string.egisz_need_legal_person),
                Toast.LENGTH_LONG
            ).show()
            return
        }
    }
    // Minors pass two steps. First comes their own document. When that succeeds,
    // setContinueSignDocs(true) reruns this routine, which then reaches the main user's check.
    if (user.age < userDataViewModel.legalAge) {
        if (identityDocumentStatus != ActionStatus.Success) {
            signDocsViewModel.setShowSetIdDialog(
                true
            ) {
                // The result listener is installed before the edit target is set, so it is in
                // place when the identity screen reports back.
                identityDocumentViewModel.setIdentityDocumentResultListener {
                    if (it == ActionStatus.Success) {
                        signDocsViewModel.setContinueSignDocs(true);
                        signDocsViewModel.unsetEditUserIdentityDoc()
                    }
                }
                signDocsViewModel.setEditUserIdentityDoc(user.PatientId)
            }
        } else {
            // The minor's own document is in place, so now the main user's is checked. Here
            // setShowSetIdDialog gets an extra true argument.
            val mainUserStatus = userDataViewModel.getMainUserIdentityDocStatus()
            if (mainUserStatus != ActionStatus.Success) {
                signDocsViewModel.setShowSetIdDialog(
                    true, true
                ) {
                    // Once the main user's document succeeds, signing opens directly, because both
                    // documents are now present.
                    identityDocumentViewModel.setIdentityDocumentResultListener {
                        if (it == ActionStatus.Success) {
                            signDocsViewModel.unsetEditUserIdentityDoc()
                            signDocsViewModel.setShowSignDocsDialog(true)
                        }
                    }
                    val mainUser = userDataViewModel.mainUser.value!!
                    signDocsViewModel.setEditUserIdentityDoc(mainUser.PatientId)
                }
            } else {
                signDocsViewModel.setShowSignDocsDialog(true)
            }
        }
    } else {
        // Adults need only their own document. Success clears the edit target and opens signing.
        if (identityDocumentStatus != ActionStatus.Success) {
            signDocsViewModel.setShowSetIdDialog(
                true
            ) {
                identityDocumentViewModel.setIdentityDocumentResultListener {
                    if (it == ActionStatus.Success) {
                        signDocsViewModel.unsetEditUserIdentityDoc()
                        signDocsViewModel.setShowSignDocsDialog(true)
                    }
                }
                signDocsViewModel.setEditUserIdentityDoc(user.PatientId)
            }
        } else {
            signDocsViewModel.setShowSignDocsDialog(true)
        }
    }
}
