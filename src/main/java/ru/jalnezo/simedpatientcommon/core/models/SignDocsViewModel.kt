/*
 * Coordinates the document-signing dialogs and identity-document editing through separate
 * StateFlows that UI code observes. Sign requests go through one stored callback:
 * setOnSignRequestListener registers it, and onSignRequest records the document type first so the
 * callback can read it from documentType. setShowSetIdDialog stores the legal-person mode and the
 * accept callback before the visibility flag, so observers already see them when the dialog
 * appears.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manages signing docs for an active user
 */
class SignDocsViewModel(application: Application) : AndroidViewModel(application) {
    private val _continueSignDocs = MutableStateFlow(false)
    private val _showSignDocsDialog = MutableStateFlow(false)
    private val _showSetIdDialog = MutableStateFlow(false)
    private val _legalPersonMode = MutableStateFlow(false)
    /**
     * Not exposed as a flow and invoked only by onSignRequest, and a newer registration replaces
     * the previous one.
     */
    private val _onSignRequestListener: MutableStateFlow<(() -> Unit)?> = MutableStateFlow(null)
    private val _onSetIdentityDocListener: MutableStateFlow<(() -> Unit)?> = MutableStateFlow(null)
    private val _editUserId : MutableStateFlow<Int?> = MutableStateFlow(null)
    private val _isActiveUserMode: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val _docType : MutableStateFlow<SignDocumentType> = MutableStateFlow(SignDocumentType.Contract)

    val continueSignDocs: StateFlow<Boolean> = _continueSignDocs.asStateFlow()
    val showSignDocsDialog : StateFlow<Boolean> = _showSignDocsDialog.asStateFlow()
    val showSetIdDialog : StateFlow<Boolean> = _showSetIdDialog.asStateFlow()
    val legalPersonMode : StateFlow<Boolean> = _legalPersonMode.asStateFlow()
    val onSetIdentityDoc  = _onSetIdentityDocListener.asStateFlow()
    val editUserId = _editUserId.asStateFlow()
    val isActiveUserMode = _isActiveUserMode.asStateFlow()
    val documentType = _docType.asStateFlow()

    fun setActiveUserMode(activeUserMode: Boolean){
        _isActiveUserMode.value = activeUserMode
    }

    fun setContinueSignDocs(on: Boolean){
        _continueSignDocs.value = on;
    }

    fun setShowSetIdDialog(show: Boolean, legalPersonMode: Boolean = false, onAccept: (() -> Unit)? = null){
        _legalPersonMode.value = legalPersonMode
        _onSetIdentityDocListener.value = onAccept
        _showSetIdDialog.value = show
    }

    fun setShowSignDocsDialog(on: Boolean){
        _showSignDocsDialog.value = on;
    }

    fun onSignRequest(documentType: SignDocumentType = SignDocumentType.Contract) {
        _docType.value = documentType
        // With no listener registered, only the document type changes.
        _onSignRequestListener.value?.invoke()
    }

    fun setOnSignRequestListener(listener: () -> Unit){
        _onSignRequestListener.value = listener
    }

    fun setEditUserIdentityDoc(userId: Int?){
        _editUserId.value = userId
    }

    /**
     * Null and 0 are both possible here, because setEditUserIdentityDoc can store null while this
     * stores 0, so observers of editUserId must handle both values.
     */
    fun unsetEditUserIdentityDoc(){
        _editUserId.value = 0
    }
}
