/*
 * Holds the patient-side state of a clinic account as StateFlows: the family list, the main
 * (founding) patient, the active patient who came to the clinic, and the current patient whose
 * identity document, contract and EGISZ consent are on screen. init must run first: it sets the
 * main and active users from the database, then update loads the list and calls reloadUserData.
 * reloadUserData leads to setCurrentUser, which refills every current-user flow from db and then
 * from the server's client card info. Signing and document requests go through service, store
 * their outcome in db and register action GUIDs with ActionsService. Broadcast receivers then call
 * reloadUserData or reloadActiveUser so the flows pick up the new results.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.EGISZRefusalRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetClientCardInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PersonContractRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.RegisterDeviceRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignEGISZRefusalRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignEGISZRefusalRequestType
import ru.jalnezo.simedpatientcommon.core.api.requests.SignPersonDogovorRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignPersonDogovorRequestType
import ru.jalnezo.simedpatientcommon.core.api.responses.GetClientCardInfoResponse
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.UserEGISZStatus
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.notifications.service.FirebaseMessageService

class UserDataViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "UserDataModel"

    /**
     * Shared singleton; every successful sign request passes its action GUID here together with
     * the patient barcode and the action type.
     */
    private val actionsModel: ActionsService = ActionsService.getInstance()

    //Список пациентов клиники
    private val _users = MutableStateFlow<List<UserDataModel>>(emptyList())
    val users = _users.asStateFlow()

    //Список документов (текущий пациент)
    private val _currentUser = MutableStateFlow<UserDataModel?>(null)
    val currentUser = _currentUser.asStateFlow()
    /**
     * The current-user flows below are overwritten together by setCurrentUser, so a value set
     * elsewhere lasts only until the next reload.
     */
    private val _currentUserDoc = MutableStateFlow<IdentityDocument?>(null)
    private val _currentUserDocStatus = MutableStateFlow<ActionStatus?>(null)
    private val _currentUserDocError = MutableStateFlow<String?>(null)
    /**
     * Filled from the second element of the pair returned by db.getUserIdentityDocument.
     */
    private val _currentUserIIAN = MutableStateFlow<String?>(null)

    val currentUserIdentityDoc = _currentUserDoc.asStateFlow()
    val currentUserIdentityDocStatus = _currentUserDocStatus.asStateFlow()
    val currentUserIdentityDocError = _currentUserDocError.asStateFlow()
    val currentUserIIAN = _currentUserIIAN.asStateFlow()

    //Пациент-основатель
    private val _mainUser = MutableStateFlow<UserDataModel?>(null)
    val mainUser = _mainUser.asStateFlow()

    //Активный пользователь (текущий пользователь, который пришел в клинику)
    private val _activeUser = MutableStateFlow<UserDataModel?>(null)
    val activeUser = _activeUser.asStateFlow()
    private val _activeUserIdentityDoc = MutableStateFlow<IdentityDocument?>(null)
    val activeUserIdentityDocument = _activeUserIdentityDoc.asStateFlow()
    private val _activeUserIdentityDocStatus = MutableStateFlow<ActionStatus?>(null)
    val activeUserIdentityDocumentStatus = _activeUserIdentityDocStatus.asStateFlow()
    /**
     * Stays null until reloadActiveUser has a local contract status or a server answer; true only
     * for a local Success status or a signed server response.
     */
    private val _activeUserIsContractSigned = MutableStateFlow<Boolean?>(null)
    val activeUserIsContractSigned = _activeUserIsContractSigned.asStateFlow()

    /**
     * Only ever set to true by the shown code, except in reloadMainUser, where the server answer
     * can leave it false.
     */
    private val _isIdentityDocBannerHidden = MutableStateFlow(false)
    val isIdentityDocBannerHidden = _isIdentityDocBannerHidden.asStateFlow()

    //Контракт (текущий пациент)
    private val _isCurrentUserContractSigned = MutableStateFlow<Boolean?>(null)
    private val _currentUserContractText = MutableStateFlow<DocumentData?>(null)
    private val _currentUserContractTextError = MutableStateFlow<String?>(null)
    private val _currentUserContractStatus = MutableStateFlow<ActionStatus?>(null)
    /**
     * Drives currentUserContracts: the signed contract files are loaded only while this is
     * ReceptionDocumentStatus.Success.
     */
    private val _currentUserContractFileStatus = MutableStateFlow<ReceptionDocumentStatus?>(null)
    private val _currentUserContractError = MutableStateFlow<String?>(null)
    private val _currentUserContracts = MutableStateFlow<List<ReceptionDocumentEntity>?>(null)

    private val _currentUserContractEndDate = MutableStateFlow<String?>(null)
    private val _currentUserSendToEGISZ = MutableStateFlow<Boolean?>(null)
    /**
     * Null when db has no EGISZ record for the current user; the EGISZ file flows are then cleared
     * as well.
     */
    private val _currentUserEGISZStatus = MutableStateFlow<UserEGISZStatus?>(null)
    private val _currentUserEGISZFiles = MutableStateFlow<List<ReceptionDocumentEntity>?>(null)
    private val _currentUserEGISZFileStatus = MutableStateFlow<ReceptionDocumentStatus?>(null)

    val isCurrentUserContractSigned = _isCurrentUserContractSigned.asStateFlow()
    val currentUserContractText = _currentUserContractText.asStateFlow()
    val currentUserContractTextError = _currentUserContractTextError.asStateFlow()
    val currentUserContractStatus = _currentUserContractStatus.asStateFlow()
    val currentUserContractFileStatus = _currentUserContractFileStatus.asStateFlow()
    val currentUserContractError = _currentUserContractError.asStateFlow()
    val currentUserContracts = _currentUserContracts.asStateFlow()
    val currentUserContractEndDate = _currentUserContractEndDate.asStateFlow()
    val currentUserSendToEGISZ = _currentUserSendToEGISZ.asStateFlow()
    val currentUserEGISZStatus = _currentUserEGISZStatus.asStateFlow()
    val currentUserEGISZFiles = _currentUserEGISZFiles.asStateFlow()
    val currentUserEGISZFileStatus = _currentUserEGISZFileStatus.asStateFlow()

    /**
     * Read once at construction for this medorgId. A patient whose getAge() is below it is signed
     * for by the main user. With a setting of 18, a 15-year-old gets the main user as
     * representative, while an 18-year-old signs alone.
     */
    val legalAge: Int =
        SettingsManager.getIntOption(
            application,
            medorgId,
            SettingType.MaxAgeForLegalPersonNeeded
        )

    /* Использовать длинный договор */
    val isContractSigningEnabled: Boolean = SettingsManager.getBooleanOption(
        application,
        medorgId,
        SettingType.UseLongPersonContract
    )

    /**
     * Pairs with currentUserContractText so requestContractForCurrentUser can skip a refetch for
     * the same document type; setCurrentUser resets it to null.
     */
    private var _lastRequestedContractType: SignDocumentType? = null

    /**
     * Returns early without touching any flow when the database has no main user. Order matters:
     * reloadActiveUser dereferences the active user, which must be set just before it. update has
     * to follow, because setCurrentUser looks users up in the list it loads.
     */
    fun init() {
        _mainUser.value = db.mainUser ?: return
        reloadMainUser()
        // The active user is the same object as the main user here, so the IsAuthorized flag set
        // next is visible through both flows.
        _activeUser.value = _mainUser.value
        _activeUser.value!!.IsAuthorized =
            getUserBarcode(_mainUser.value!!.PatientId).isNotEmpty()
        reloadActiveUser()
        // Selects the patient in the database and registers the push token for them in the
        // background.
        setDatabaseCurrentUser(_activeUser.value!!.PatientId)

        update()
    }

    /**
     * When the database returns no patients, users keeps its previous list and the current user is
     * not reloaded.
     */
    fun update() {
        val dbUsers = db.ReadPatients().toList()
        if (dbUsers.isNotEmpty()) {
            // Each patient counts as authorized when db holds a non-empty barcode for it in this
            // medorgId. The flag is set on the objects read from the database, which are then
            // published as they are.
            _users.value = dbUsers.map {
                val barcode = db.getUserBarcode(medorgId, it.PatientId)
                it.IsAuthorized = !barcode.isNullOrEmpty()
                it
            }
            reloadUserData()
        }
    }

    fun hideIdentityDocBanner() {
        _isIdentityDocBannerHidden.value = true
    }

    /**
     * Hides the banner once the main user has a stored identity document; it never shows the
     * banner again.
     */
    fun updateIdentityDocBanner() {
        if (db.getUserIdentityDocument(_mainUser.value!!.PatientId).first != null) {
            _isIdentityDocBannerHidden.value = true

        }
    }

    /**
     * The banner is hidden right away when the main user has a stored identity document or a
     * locally successful contract. Otherwise the server's contractSigned decides in the
     * background, and a failed or null client card answer leaves the banner shown.
     */
    fun reloadMainUser() {
        val mainUser = _mainUser.value ?: return
        val hasIdDoc =
            db.getUserIdentityDocument(mainUser.PatientId).first != null
                    || db.getUserContractStatus(mainUser.PatientId).first == ActionStatus.Success
        if (!hasIdDoc) {
            scope.launch {
                _isIdentityDocBannerHidden.value = getUserClientCardInfo(mainUser.PatientId)?.contractSigned ?: false
            }
        } else {
            _isIdentityDocBannerHidden.value = true
        }
    }

    fun setActiveUser(userId: Int?) {
        // Null and negative ids are ignored, as is the id of the patient who is already active, so
        // nothing is reloaded and no token is re-registered.
        if (userId == null || userId < 0) return
        if (_activeUser.value?.PatientId == userId) return
        // An id missing from the list falls back to the main user instead of failing.
        val user = _users.value.find { userId == it.PatientId } ?: _mainUser.value!!
        setDatabaseCurrentUser(user.PatientId)
        _activeUser.value = user

        reloadActiveUser()
    }

    fun getActiveUserBarcode(): String {
        return getUserBarcode(_activeUser.value!!.PatientId)
    }

    /**
     * Returns the main user's phone for any active user; addFamilyMember gives every family member
     * that same phone.
     */
    fun getActiveUserPhone(): String {
        return _mainUser.value!!.Phone
    }

    /**
     * Any failure, including a missing main user, gives false, so a network error looks the same
     * as an unsigned contract to callers such as reloadActiveUser.
     */
    suspend fun isUserContractSigned(user: UserDataModel): Boolean {
        try {
            val req = GetClientCardInfoRequest(
                medorgId,
                getUserBarcode(user.PatientId),
                _mainUser.value!!.Phone
            )
            val rsp = service.getClientCardInfo(req)
            return rsp.contractSigned
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Returns null on any exception; reloadMainUser and updateSendToEGISZForUser treat null as "no
     * information" and change nothing for it.
     */
    suspend fun getUserClientCardInfo(userId: Int): GetClientCardInfoResponse? {
        try {
            val req = GetClientCardInfoRequest(
                medorgId,
                getUserBarcode(userId),
                getMainUserPhone(),
            )
            return service.getClientCardInfo(req)
        } catch (e: Exception) {
            return null
        }
    }

    suspend fun getActiveUserClientCardInfo(): GetClientCardInfoResponse? {
        val activeUser = _activeUser.value
        return if (activeUser != null) getUserClientCardInfo(activeUser.PatientId) else null
    }

    /**
     * Requires a non-null active user. Contract state is resolved in three cases: a local Success
     * gives true, any other stored status gives false, and no stored status asks the server
     * asynchronously.
     */
    fun reloadActiveUser(){
        val userId = _activeUser.value!!.PatientId
        _activeUserIdentityDoc.value = db.getUserIdentityDocument(userId).first
        _activeUserIdentityDocStatus.value = db.getUserIdentityDocumentStatus(userId).first
        val contractStatus = db.getUserContractStatus(userId).first
        if (contractStatus == ActionStatus.Success) _activeUserIsContractSigned.value = true
        else if (contractStatus != null || _activeUser.value == null) _activeUserIsContractSigned.value =
            false
        else {
            val u = _activeUser.value
            if (u != null) {
                scope.launch {
                    _activeUserIsContractSigned.value = isUserContractSigned(u)
                }
            }
        }
    }

    /**
     * The stored main user is switched first, so the setActiveUser call and the banner check both
     * see the new patient. setActiveUser is a no-op when that patient is already active.
     */
    fun setMainUser(userId: Int?) {
        if (userId == null) return
        db.setMainUser(userId)
        _mainUser.value = db.mainUser
        setActiveUser(userId)
        // Any stored identity-document status for the new main user, whether pending or failed,
        // hides the banner.
        if (!_isIdentityDocBannerHidden.value && getMainUserIdentityDocStatus() != null) {
            _isIdentityDocBannerHidden.value = true
        }
    }

    fun getMainUserIdentityDocStatus(): ActionStatus? {
        return db.getUserIdentityDocumentStatus(_mainUser.value!!.PatientId).first
    }

    override fun getMainUserBarcode(): String {
        return getUserBarcode(_mainUser.value!!.PatientId)
    }

    /**
     * Ignores a null id. An id missing from users sets currentUser to null while the document and
     * contract flows are still filled for that id. The contract text and last requested type are
     * cleared, so the next requestContractForCurrentUser fetches again.
     */
    fun setCurrentUser(userId: Int?) {
        if (userId == null) return
        _currentUser.value = _users.value.find { userId == it.PatientId }
        val doc = db.getUserIdentityDocument(userId)
        val docStatus = db.getUserIdentityDocumentStatus(userId)
        val contractStatus = db.getUserContractStatus(userId)
        _currentUserDoc.value = doc?.first
        _currentUserIIAN.value = doc?.second
        _currentUserDocStatus.value = docStatus.first
        _currentUserDocError.value = docStatus.second
        _currentUserContractText.value = null
        _currentUserContractTextError.value = null
        _lastRequestedContractType = null
        _currentUserContractStatus.value = contractStatus.first
        _currentUserContractError.value = contractStatus.second
        _currentUserContractEndDate.value = contractStatus.third
        _currentUserContractFileStatus.value = db.getUserContractFileStatus(userId)
        _currentUserSendToEGISZ.value = db.getUserSendToEGISZ(userId)

        // The EGISZ file status is looked up by the record's guid and the files by its type,
        // unlike the main contract, which uses the patient id.
        val egiszContract = db.getUserEGISZContractStatus(userId)
        if (egiszContract == null) {
            _currentUserEGISZStatus.value = null
            _currentUserEGISZFileStatus.value = null
            _currentUserEGISZFiles.value = null
        } else {
            _currentUserEGISZStatus.value = egiszContract
            _currentUserEGISZFileStatus.value = db.getUserContractFileStatus(egiszContract.guid)
            _currentUserEGISZFiles.value =
                db.getUserContractFiles(userId, egiszContract.type)
        }
        _isCurrentUserContractSigned.value =
            contractStatus.first == ActionStatus.Success
        // Signed contract files are exposed only after the contract file has loaded successfully;
        // any other file status leaves the list null.
        _currentUserContracts.value =
            if (_currentUserContractFileStatus.value == ReceptionDocumentStatus.Success) db.getUserContractFiles(
                userId,
                SignDocumentType.Contract
            ) else null

        // The server is asked only when the EGISZ flag is unknown locally or the contract is not
        // locally successful. Its answer then replaces contractSigned and the end date, even if
        // the local value differs.
        if (_currentUserSendToEGISZ.value == null || contractStatus.first != ActionStatus.Success) {
            scope.launch {
                try {
                    val req = GetClientCardInfoRequest(
                        medorgId,
                        getUserBarcode(userId),
                        _mainUser.value!!.Phone
                    )
                    val rsp = service.getClientCardInfo(req)

                    _isCurrentUserContractSigned.value = rsp.contractSigned
                    _currentUserContractEndDate.value = rsp.contractEndDate
                    // The EGISZ flag from the server fills only a missing local value; it is then
                    // also stored in db, so later calls skip this request once the contract is
                    // successful.
                    if (rsp.sendToEGISZ != null && _currentUserSendToEGISZ.value == null) {
                        _currentUserSendToEGISZ.value = rsp.sendToEGISZ
                        db.setUserSendToEGISZ(userId, rsp.sendToEGISZ)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to fetch client card info: $e")
                }
            }
        }
    }

    /**
     * Requires a current user. A modified copy replaces the user in both currentUser and the users
     * list rather than changing the shared instance.
     */
    fun setCurrentUserRole(role: FamilyRole) {
        db.setPatientRole(_currentUser.value!!.PatientId, role.type)
        val newUser = _currentUser.value!!.clone()
        newUser.Role = role.type
        _currentUser.update { newUser }
        _users.update { list -> list.map { p -> if (p.PatientId == _currentUser.value!!.PatientId) newUser else p } }
    }

    fun requestContractForCurrentUser(type: SignDocumentType) {
        // A second call for the same type is skipped only while text is loaded. After an error the
        // text is still null, so calling again retries.
        if (_currentUserContractText.value != null && _lastRequestedContractType == type) return

        _lastRequestedContractType = type
        _currentUserContractTextError.value = null
        _currentUserContractText.value = null
        scope.launch {
            try {
                val user = _currentUser.value!!

                val personBarcode = getUserBarcode(user.PatientId)

                // Needs the current user's identity document; when it is null, the !! throws
                // inside the try and the error branch below runs.
                val person = PersonInfo(
                    user.Surname,
                    user.Name,
                    user.Patronymic,
                    user.getBirthdateString(),
                    user.getSexString(),
                    personBarcode,
                    _currentUserDoc.value!!.toRequest(),

                    )
                // Minors are those below legalAge. For them the main user is sent as
                // representative, and the main user's stored identity document is required too.
                val representative: PersonInfo? =
                    if (user.getAge() < legalAge) {
                        val mainUser = _mainUser.value!!
                        val mainUserId = mainUser.PatientId

                        PersonInfo(
                            mainUser.Surname,
                            mainUser.Name,
                            mainUser.Patronymic,
                            mainUser.getBirthdateString(),
                            mainUser.getSexString(),
                            getUserBarcode(mainUserId),
                            db.getUserIdentityDocument(mainUserId).first!!.toRequest(),

                            )
                    } else null

                // Both EGISZ types use the same endpoint and request class; only the request type
                // (refusal or agreement) tells them apart.
                val text = when (type) {
                    SignDocumentType.Contract ->
                        service.requestPersonContract(
                            PersonContractRequest(
                                medorgId,
                                personBarcode,
                                _mainUser.value!!.Phone,
                                person,
                                representative
                            )
                        ).document
                    SignDocumentType.EGISZRefusal ->
                        service.requestEGISZContract(
                            EGISZRefusalRequest(
                                medorgId,
                                personBarcode,
                                _mainUser.value!!.Phone,
                                EGISZRefusalRequest.RequestType.refusal.type,
                                person,
                                representative
                            )
                        ).document
                    SignDocumentType.EGISZConsent ->
                        service.requestEGISZContract(
                            EGISZRefusalRequest(
                                medorgId,
                                personBarcode,
                                _mainUser.value!!.Phone,
                                EGISZRefusalRequest.RequestType.agreement.type,
                                person,
                                representative
                            )
                        ).document
                }
                // The text is dropped if the user switched to another patient while the request
                // was running, so one patient's document never shows for another.
                if (_currentUser.value?.PatientId == user.PatientId)
                    _currentUserContractText.update { text }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to get contract: $e")
                // Only a failed Contract request marks the contract status as Error. The
                // user-facing error message and the raw text error are set for every type.
                if (type == SignDocumentType.Contract)
                    _currentUserContractStatus.value = ActionStatus.Error
                _currentUserContractError.value =
                    "Невозможно запросить договор. Пожалуйста, повторите попытку позднее."
                _currentUserContractTextError.value = e.message ?: e.toString()
            }
        }
    }

    /**
     * Does nothing without a current user. The inner try stores either the action GUID or the
     * error message in db. The finally block then reads the EGISZ status back from db on both
     * paths and clears the file status, so the screen waits for a new file.
     */
    fun signEGISZContractForCurrentUser(code: String, requestType: SignEGISZRefusalRequestType) {
        val user = _currentUser.value ?: return
        scope.launch {
            try {
                try {
                    val userBarcode = getUserBarcode(user.PatientId)
                    val representativeBarcode = getUserBarcode(_mainUser.value!!.PatientId)

                    val rsp = service.signEGISZContract(
                        SignEGISZRefusalRequest(
                            medorgId,
                            userBarcode,
                            _mainUser.value!!.Phone,
                            requestType.type,
                            code,
                            if (user.getAge() < legalAge) representativeBarcode else userBarcode
                        )
                    )
                    actionsModel.registerAction(
                        rsp.actionGUID,
                        userBarcode,
                        PatientActionType.sign_egisz_refusal_request
                    )
                    db.addUserEGISZContract(
                        user.PatientId,
                        rsp.actionGUID,
                        null,
                        requestType.toSignDocumentType()
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to sign egisz contract: ${e.message}")
                    db.addUserEGISZContract(
                        user.PatientId,
                        null,
                        e.message,
                        requestType.toSignDocumentType()
                    )
                }
            } finally {
                _currentUserEGISZStatus.value = db.getUserEGISZContractStatus(user.PatientId)
                _currentUserEGISZFileStatus.value = null
            }
        }
    }

    /**
     * The patient id is taken before the launch, so a later switch of the current user does not
     * change whom the request is for. Its flows are still written to whoever is current when the
     * call ends.
     */
    fun signContractForCurrentUser(
        code: String,
        requestType: SignPersonDogovorRequestType = SignPersonDogovorRequestType.sign
    ) {
        val userId = _currentUser.value!!.PatientId
        scope.launch {
            val result = signContractForUser(userId, code, requestType)
            if (result) {
                // Sent means the request was accepted; the end date and file list are cleared and
                // the file status set to Loading until a result or file broadcast triggers a
                // reload.
                _currentUserContractStatus.value = ActionStatus.Sent
                _currentUserContractError.value = null
                _currentUserContractEndDate.value = null
                _currentUserContracts.value = null
                _currentUserContractFileStatus.value = ReceptionDocumentStatus.Loading
            } else {
                _currentUserContractStatus.value = ActionStatus.Error
                _currentUserContractError.value =
                    "Невозможно запросить подписание договора. Пожалуйста, повторите попытку позднее."
            }
        }
    }

    /**
     * For the current user the screen flows are updated through signContractForCurrentUser. For
     * anyone else the request runs in the background and reloadUserData refreshes only the current
     * user's flows.
     */
    private fun signContractAfterPayment(userId: Int, code: String) {
        if (userId == _currentUser.value?.PatientId) {
            signContractForCurrentUser(code)
        } else
            scope.launch {
                signContractForUser(userId, code)
                reloadUserData()
            }
    }

    /**
     * The patient must be in users or false is returned with no request. Both outcomes are stored
     * with db.addUserContract, the GUID on success and a fixed error text on failure, and the
     * result reports which one it was.
     */
    private suspend fun signContractForUser(
        userId: Int,
        code: String,
        requestType: SignPersonDogovorRequestType = SignPersonDogovorRequestType.sign
    ):Boolean {
        val user = _users.value.find { it.PatientId == userId } ?: return false

        try {
            val userBarcode = getUserBarcode(user.PatientId)
            val representativeBarcode = getUserBarcode(_mainUser.value!!.PatientId)

            val rsp = service.signPersonContract(
                SignPersonDogovorRequest(
                    medorgId,
                    userBarcode,
                    _mainUser.value!!.Phone,
                    requestType.type,
                    code,
                    if (user.getAge() < legalAge) representativeBarcode else userBarcode
                )
            )
            actionsModel.registerAction(
                rsp.actionGUID,
                userBarcode,
                PatientActionType.sign_person_dogovor_request
            )
            db.addUserContract(user.PatientId, rsp.actionGUID, null)
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Unable to sign contract: $e")
            db.addUserContract(
                user.PatientId,
                null,
                "Неизвестная ошибка"
            )
            return false
        }
    }

    /**
     * Re-requests the signed document when the server says the contract is signed but the local
     * status is null, Invalid or InternalError, or the file failed to load. For example, a status
     * of null with isCurrentUserContractSigned true sends a request; the same status with false
     * does nothing.
     */
    fun updateContractForCurrentUser() {
        val requestUpdate =
            (_currentUserContractStatus.value == null
                    || _currentUserContractStatus.value == ActionStatus.Invalid
                    || _currentUserContractStatus.value == ActionStatus.InternalError
                    || _currentUserContractFileStatus.value == ReceptionDocumentStatus.Error)
                    && _isCurrentUserContractSigned.value == true
        if (requestUpdate)
            // Uses the request type rather than sign, with a fixed code string.
            signContractForCurrentUser("0000", SignPersonDogovorRequestType.request)
    }

    /**
     * A null client card answer leaves the stored EGISZ flag untouched.
     */
    internal suspend fun updateSendToEGISZForUser(userId: Int){
        val clientCardInfo = getUserClientCardInfo(userId)
        if (clientCardInfo != null){
            db.setUserSendToEGISZ(userId, clientCardInfo.sendToEGISZ)
        }
    }

    /**
     * The copy gets the main user's phone and is marked as phone-confirmed before it is stored.
     * The returned id comes from db.AddPatient, and update refreshes the list afterwards.
     */
    fun addFamilyMember(user: UserDataModel): Int {
        val newUser = user.clone()
        newUser.Phone = _mainUser.value!!.Phone
        newUser.setPhoneConfirmed(true)
        val patientId = db.AddPatient(newUser).PatientId
        update()
        return patientId
    }

    /**
     * Requires current, active and main users. If the removed patient was active, the main user
     * becomes active first, and the main user then becomes current before update reloads
     * everything.
     */
    fun removeCurrentFamilyMember() {
        scope.launch {
            val patientId = _currentUser.value!!.PatientId
            db.DeletePatientData(patientId)
            if (patientId == _activeUser.value!!.PatientId) setActiveUser(_mainUser.value!!.PatientId)
            _currentUser.value = _mainUser.value
            update()
        }
    }

    /**
     * Only these four flows are reset; the document, contract and banner flows keep their last
     * values until the next setCurrentUser or reload.
     */
    fun clear() {
        _mainUser.value = null
        _currentUser.value = null
        _activeUser.value = null
        _users.value = emptyList()
    }

    /**
     * After an identity-document result, the current user's flows, the active user's state and the
     * main user's banner are all refreshed from db.
     */
    private val idResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            reloadUserData()
            reloadActiveUser()
            updateIdentityDocBanner()
        }
    }

    private val idErrorReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            reloadUserData()
        }
    }

    /**
     * Bundle.getInt yields 0 when the key is absent, so userId is null only when the intent or its
     * extras are null. With an id, the EGISZ flag is stored from the server before the reloads so
     * setCurrentUser reads the new value.
     */
    private val contractResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val userId = intent?.extras?.getInt("ARG_PATIENT_ID")
            if (userId != null)
                scope.launch {
                    updateSendToEGISZForUser(userId)
                    reloadUserData()
                    reloadActiveUser()
                }
            else {
                reloadUserData()
                reloadActiveUser()
            }
        }
    }

    /**
     * Reloads only when the loaded file's id matches the current user's contract or EGISZ file
     * GUID; errors from these lookups are ignored.
     */
    private val contractFileResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val docGUID = intent?.extras?.getString("id")
            val user = _currentUser.value ?: return
            try {
                if (docGUID == db.getUserContractFileGUID(user.PatientId)
                    || docGUID == db.getUserEGISZContractFileGUID(user.PatientId)
                )
                    reloadUserData()
            } catch (_: Exception) {
            }
        }
    }

    private val userAuthorizationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            update()
        }
    }

    private val paymentResultReceiver = object : BroadcastReceiver() {
        // Intents without a true signContract extra are ignored. A missing userId becomes -1, and
        // signContractForUser returns false when no listed patient has that id.
        override fun onReceive(context: Context?, intent: Intent?) {

            // определяем id пользователя в контексте
            if (intent?.getBooleanExtra("signContract", false) == true) {
                val userId = intent.getIntExtra("userId", -1)
                val code = intent.getStringExtra("code")
                signContractAfterPayment(userId, code ?: "")
                return
            }
        }
    }

    /**
     * Every receiver is registered as not exported, so these actions arrive only from the app
     * itself. The contract receiver listens to both the contract and the EGISZ result actions.
     */
    override fun registerReceivers() {
        val context: Context = getApplication()
        ContextCompat.registerReceiver(
            context,
            idResultReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.models.actions.SEND_IDENTITY_DOCUMENT_RESULT"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            context,
            contractResultReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.models.actions.SIGN_CONTRACT_RESULT").apply { addAction("ru.jalnezo.simedpatientcommon.SIGN_EGISZ_RESULT")},
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            context,
            userAuthorizationReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.clinics.authentication.AUTHORIZATION_RESULT_UPDATE_UI"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            context,
            idErrorReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.models.actions.IDENTITY_DOCUMENT_ERROR"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            context,
            paymentResultReceiver,
            IntentFilter("ru.jalnezo.order_payment_complete"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            context,
            contractFileResultReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.FILE_LOADED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Failures are ignored; since all calls share one try, an exception stops the calls that
     * follow it.
     */
    override fun unregisterReceivers() {
        try {
            val context = getApplication<Application>()
            context.unregisterReceiver(idResultReceiver)
            context.unregisterReceiver(idErrorReceiver)
            context.unregisterReceiver(contractResultReceiver)
            context.unregisterReceiver(contractFileResultReceiver)
            context.unregisterReceiver(userAuthorizationReceiver)
            context.unregisterReceiver(paymentResultReceiver)
        } catch (_: Exception) {
        }
    }

    /**
     * Falls back to the main user when no current user is set, loading it from db if needed; that
     * path requires a stored main user.
     */
    fun reloadUserData(){
        if (_currentUser.value == null) {
            if (_mainUser.value == null) {
                _mainUser.value = db.mainUser
            }
            setCurrentUser(_mainUser.value!!.PatientId)
        } else {
            setCurrentUser(_currentUser.value!!.PatientId)
        }
    }

    /**
     * Deletes the patient's data and its authentication for the given clinic, then reloads the
     * list and the current user.
     */
    fun removeUserAndAuthorization(clinicId: Int, patientId: Int) {
        db.DeletePatientData(patientId)
        db.DeleteAuthenticationInformation(clinicId, patientId)
        update()
    }

    private fun setDatabaseCurrentUser(patientId: Int) {
        db.SelectUser(patientId)
        registerFirebaseToken(patientId)
    }

    /**
     * The device is registered with the patient's barcode, the main user's phone and the app's
     * package name. A null push token throws at the !! and is only logged, like a failed request.
     */
    private fun registerFirebaseToken(patientId: Int) {
        scope.launch {
            try {
                val context = getApplication<Application>()
                service.registerDevice(
                    RegisterDeviceRequest(
                        medorgId,
                        getUserBarcode(patientId),
                        getActiveUserPhone(),
                        FirebaseMessageService.getFirebaseToken(context)!!,
                        context.packageName,
                    )
                )
            } catch (e: Exception) {
                Log.e(TAG, "Failed to register firebase token: $e")
            }
        }
    }

    /**
     * Also true when neither user is set, since both sides are then null.
     */
    fun isMainUserActive() = _mainUser.value?.PatientId == _activeUser.value?.PatientId
}
