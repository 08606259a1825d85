/*
 * Builds the profile screen for the currently selected user by collecting many state flows from
 * three view models scoped to the host activity and passing their values into ProfileInfo.
 * Callbacks that ProfileInfo receives either set local remembered flags or call view model
 * methods. Those flags, along with the sign model's dialog flag, decide which document selector or
 * confirmation dialog is composed above the page. Because the view models are tied to the activity
 * rather than to this composable, their state is shared with other screens that use the same
 * owner, and it survives navigation away from this page.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.SelectDocumentDialog
import ru.jalnezo.simedpatientcommon.profile.dialogs.UserContractDialog
import ru.jalnezo.simedpatientcommon.profile.dialogs.UserEGISZConfirmDialog
import ru.jalnezo.simedpatientcommon.ui.Page

@Composable
fun ProfileInfoPage(
    onShowDocument: (ReceptionDocumentEntity) -> Unit,
    onShowDeleteProfileDialog: () -> Unit,
    navigateBack:()->Unit,
    navigateToEditIdentityDoc:(Int)->Unit,
    navigateToEditDMS: (InsurancePolicy?) -> Unit
) {
    // The cast throws if the composition is not hosted by a ComponentActivity, so this page cannot
    // run in any other host.
    val context = LocalActivity.current as ComponentActivity
    val userModel: UserDataViewModel = viewModel(viewModelStoreOwner = context)
    val docModel: IdentityDocumentViewModel = viewModel(viewModelStoreOwner = context)
    val signContractModel: SignDocsViewModel = viewModel(viewModelStoreOwner = context)
    val keyboard = LocalSoftwareKeyboardController.current
    val user by userModel.currentUser.collectAsState()
    val mainUser by userModel.mainUser.collectAsState()
    val isContractSigned by userModel.isCurrentUserContractSigned.collectAsState()
    val identityDocument by userModel.currentUserIdentityDoc.collectAsState()
    val identityDocumentStatus by userModel.currentUserIdentityDocStatus.collectAsState()
    val identityDocumentError by userModel.currentUserIdentityDocError.collectAsState()
    val contractStatus by userModel.currentUserContractStatus.collectAsState()
    val contractError by userModel.currentUserContractError.collectAsState()
    val contractFileStatus by userModel.currentUserContractFileStatus.collectAsState()
    val contractEndDate by userModel.currentUserContractEndDate.collectAsState()
    val contractFiles by userModel.currentUserContracts.collectAsState()
    val sendToEGISZ by userModel.currentUserSendToEGISZ.collectAsState()
    val egiszStatus by userModel.currentUserEGISZStatus.collectAsState()
    val egiszFileStatus by userModel.currentUserEGISZFileStatus.collectAsState()
    val egiszContractFiles by userModel.currentUserEGISZFiles.collectAsState()
    val showSingContractDialog by signContractModel.showSignDocsDialog.collectAsState()
    val signDocumentType by signContractModel.documentType.collectAsState()
    // Plain remember is used, so these dialog flags survive recomposition but reset to their
    // defaults whenever the page leaves composition.
    var showUserContract by remember { mutableStateOf(false) }
    var showEGISZDialogType by remember { mutableStateOf<SignDocumentType?>(null) }
    var showEGISZContract by remember { mutableStateOf(false) }
    // Each option is read once, when the page enters composition, so changing the setting while
    // the page is shown has no effect until the page is recreated.
    val isDMSEnabled = remember { SettingsManager.getBooleanOption(context, SettingType.UseDMSPolicies) }
    val isEGISZEnabled = remember { SettingsManager.getBooleanOption(context, SettingType.UseSendToEGISInfo) }
    // The Unit key makes this run only once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        signContractModel.setActiveUserMode(false)
    }
    // Hide the keyboard shortly after the sign dialog is closed
    LaunchedEffect(showSingContractDialog) {
        // The effect also runs on first composition while the dialog flag is false, so the
        // keyboard is hidden once when the page opens too.
        if(!showSingContractDialog) {
            delay(100)
            keyboard?.hide()
        }
    }
    if(showUserContract){
        // If there is exactly one contract file, it opens directly and the flag is cleared from
        // the composition body. A null or empty list, or two or more files, goes to the selector
        // dialog instead.
        if(contractFiles != null && contractFiles!!.size==1){
            onShowDocument(contractFiles!![0])
            showUserContract = false
        }
        else{
            SelectDocumentDialog(
                contractFiles,
                remember {{showUserContract = false}},
                onShowDocument
            )
        }
    }
    // This uses the same single-file shortcut as the contract branch, applied to the EGISZ file
    // list.
    if(showEGISZContract){
        if(egiszContractFiles != null && egiszContractFiles!!.size==1){
            onShowDocument(egiszContractFiles!![0])
            showEGISZContract = false
        }
        else{
            SelectDocumentDialog(
                egiszContractFiles,
                remember {{showEGISZContract = false}},
                onShowDocument
            )
        }
    }
    // Whether this dialog is shown is owned by the sign model rather than by local state, so
    // dismissing it must go through setShowSignDocsDialog(false).
    if (showSingContractDialog){
        UserContractDialog(



                signDocumentType,
            remember(signContractModel) { { signContractModel.setShowSignDocsDialog(false) } }
        )
    }

    showEGISZDialogType?.let{documentType->
        UserEGISZConfirmDialog(
            docType = documentType,
            onAccept = remember(signContractModel,documentType.ordinal) { { showEGISZDialogType = null; signContractModel.onSignRequest(documentType) } },
            onDismiss = remember { { showEGISZDialogType = null } },
        )
    }
    // Nothing is rendered until a current user exists. From then on, mainUser!! requires mainUser
    // to be set as well, or it throws.
    user?.let { u ->
        Page(null, null) {
            ProfileInfo(
                user = u,
                mainUser = mainUser!!,
                identityDocument = identityDocument,
                identityDocumentStatus = identityDocumentStatus,
                identityDocumentError = identityDocumentError,
                isDMSEnabled = isDMSEnabled,
                isContractSigningEnabled = userModel.isContractSigningEnabled,
                isContractSigned = isContractSigned == true,
                isEGISZEnabled = isEGISZEnabled,
                sendToEGISZ = sendToEGISZ,
                egiszStatus = egiszStatus,
                egiszFileStatus = egiszFileStatus,
                onShowEGISZContract = remember { { showEGISZContract = true } },
                contractStatus = contractStatus,
                contractError = contractError,
                onShowContract = remember { { showUserContract = true } },
                onUpdateContract = remember(userModel) { { userModel.updateContractForCurrentUser() } },
                contractFileStatus = contractFileStatus,
                contractEndDate = contractEndDate,
                onEditDMS = navigateToEditDMS,
                onEditIdentityDoc = remember(docModel, navigateBack, navigateToEditIdentityDoc) {
                    {
                        // The listener is registered before navigating, so the edit screen's
                        // result reaches it. Only ActionStatus.Success triggers navigateBack, and
                        // every other status is ignored.
                        docModel.setIdentityDocumentResultListener { docListener ->
                            if (docListener == ActionStatus.Success) {
                                navigateBack()
                            }
                        }
                        // This reads the delegated user state at click time rather than the
                        // captured u, and it throws if the user has become null since.
                        navigateToEditIdentityDoc(user!!.PatientId)
                    }
                },
                onRequestContract = remember(signContractModel) { { signContractModel.onSignRequest() } },
                onUpdateEGISZ = remember {
                    { b: Boolean ->
                        showEGISZDialogType =
                            if (b) {
                                // A true argument asks to open the refusal confirmation. For
                                // example, onUpdateEGISZ(true) sets EGISZRefusal, and accepting
                                // that dialog then calls onSignRequest(EGISZRefusal).
                                SignDocumentType.EGISZRefusal
                            } else {
                                // A false argument selects the consent confirmation instead.
                                SignDocumentType.EGISZConsent
                            }
                    }
                },
                onDeleteProfile = onShowDeleteProfileDialog,
                onRoleChange =
                    remember(userModel) {
                        { role: FamilyRole ->
                            userModel.setCurrentUserRole(role)
                        }
                    },
                legalAge = userModel.legalAge
            )
        }
    }
}
