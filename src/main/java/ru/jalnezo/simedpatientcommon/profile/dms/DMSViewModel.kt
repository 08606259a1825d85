/*
 * Manages a patient's DMS insurance policies for the UI: it submits a new policy with an optional
 * photo, syncs the locally stored list against the server, deletes entries and checks whether an
 * active policy exists. Each operation writes to db and then republishes the stored list through
 * dmsPolicies, so screens read state only from the StateFlows. currentPolicy holds one selected
 * policy and is re-matched by actionGuid whenever the list reloads. Loading and sending flags are
 * set before work is launched on scope and are cleared in finally, so they drop even when a call
 * throws.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import android.app.Application
import android.util.Log

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap

import java.util.UUID

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.GetDMSPoliciesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.HasActiveDMSPolicyRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SendDMSPolicyRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel
import ru.jalnezo.simedpatientcommon.utils.DateUtils

class DMSViewModel(
    application: Application
) : BaseViewModel(application) {

    /**
     * Shared ActionsService instance; sendDMS registers the action GUID of each submitted policy
     * with it.
     */
    private val actionsModel = ActionsService.getInstance()

    private val _isSendingData = MutableStateFlow(false)
    val isSendingData: StateFlow<Boolean> = _isSendingData.asStateFlow()

    private val _sendDataError = MutableStateFlow<String?>(null)
    val sendDataError: StateFlow<String?> = _sendDataError.asStateFlow()

    private val _isLoadingPolicies = MutableStateFlow(false)
    val isLoadingPolicies: StateFlow<Boolean> = _isLoadingPolicies.asStateFlow()

    private val _dmsPolicies = MutableStateFlow<List<InsurancePolicy>>(emptyList())
    val dmsPolicies: StateFlow<List<InsurancePolicy>> = _dmsPolicies.asStateFlow()

    private val _dmsPoliciesError = MutableStateFlow<String?>(null)
    val dmsPoliciesError: StateFlow<String?> = _dmsPoliciesError.asStateFlow()

    private val _currentPolicy = MutableStateFlow<InsurancePolicy?>(null)
    val currentPolicy: StateFlow<InsurancePolicy?> = _currentPolicy.asStateFlow()

    fun sendDMS(
        user: UserDataModel,
        company: InsuranceOrganization,
        number: String,
        startDate: String?,
        endDate: String?,
        image: ImageBitmap?
    ) {
        // Set before launching so the UI sees the sending state at once; the finally block below
        // resets it whatever the outcome.
        _isSendingData.value = true
        scope.launch {
            try {
                val userBarcode = getUserBarcode(user.PatientId)
                // When image is null, imageBase64 and imageFilename are both null; otherwise the
                // filename is always the fixed "image.png".
                val rsp = service.sendDMSPolicy(
                    SendDMSPolicyRequest(
                        clinicId = medorgId,
                        userBarcode = userBarcode,
                        userHash = user.Phone,
                        insuranceOrganizationId = company.id,
                        number = number,
                        beginDate = startDate,
                        endDate = endDate,
                        imageBase64 = image?.let { ImageHelper.ImageToBase64(it.asAndroidBitmap())  },
                        imageFilename = image?.let { "image.png" }
                    )
                )

                actionsModel.registerAction(rsp.actionGUID, userBarcode, PatientActionType.send_dms_policy_request)
                // The local copy has a null id and status Sent; it is tied to the server action
                // only through rsp.actionGUID.
                val policy = InsurancePolicy(
                    id = null,
                    actionGuid = rsp.actionGUID,
                    userId = user.PatientId,
                    organization = company,
                    number = number,
                    startDate = startDate,
                    endDate = endDate,
                    status = ActionStatus.Sent,
                    null
                )
                db.addDMSPolicy(policy)
                _currentPolicy.value = policy
                _sendDataError.value = null
                // Reloads the list from db and swaps currentPolicy for the stored row with the
                // same actionGuid.
                update(user.PatientId)
            } catch (e: OutOfMemoryError) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; the
                // message says the image is too large.
                _sendDataError.value = "изображение слишком большое"
            } catch (e: Exception) {
                _sendDataError.value = e.message ?: e.toString()
            } finally {
                _isSendingData.value = false
            }
        }
    }

    fun setCurrentPolicy(policy: InsurancePolicy?) {
        _currentPolicy.value = policy
    }

    fun getUserDMSPolicies(user: UserDataModel) {
        _isLoadingPolicies.value = true
        scope.launch {
            try {
                // Cached rows are published before the network call, so the list shows stored data
                // while the request runs.
                val cachedPolicies = db.getDMSPolicies(user.PatientId)
                _dmsPolicies.value = cachedPolicies

                val rsp = service.getUserDMSPolicies(
                    GetDMSPoliciesRequest(
                        medorgId,
                        getUserBarcode(user.PatientId),
                        userBarcodeHash = user.Phone
                    )
                )

                // Ids of cached policies; locally sent ones that the server has not confirmed
                // contribute a single null entry.
                val cached = cachedPolicies.map { it.id }.toHashSet()

                // все полисы, не переданные в ответе на запрос - недействительны
                for (policy in rsp.dmsPolicies) {
                    // remove returns true for a known id and consumes it. Example: cached {1, 2,
                    // null} and server {2, 3}: 2 is consumed, 3 is inserted with a random
                    // actionGuid and status Success, and {1, null} remains.
                    if (!cached.remove(policy.id)) {
                        db.addDMSPolicy(
                            InsurancePolicy(
                                id = policy.id,
                                actionGuid = UUID.randomUUID().toString(),
                                userId = user.PatientId,
                                organization = policy.insuranceOrganization,
                                number = policy.number,
                                startDate = policy.beginDate,
                                endDate = policy.endDate,
                                status = ActionStatus.Success,
                                null,
                            )
                        )
                        // A failure to store the organization is swallowed so that it cannot abort
                        // the rest of the sync.
                        try {
                            db.addInsuranceOrganization(policy.insuranceOrganization)
                        } catch(_: Exception) {}
                    }
                }

                // Leftover ids were not in the response. Continuing the example, policy 1 is
                // marked InternalError, while null matches the first row with a null id, whose
                // Sent status leaves it unchanged.
                for (id in cached) {
                    val policy = cachedPolicies.firstOrNull { it.id == id } ?: continue
                    // Only rows whose status is null or Success are invalidated; Sent and error
                    // states are kept.
                    if (policy.status == null || policy.status == ActionStatus.Success) {
                        db.setDMSPolicyStatus(
                            policy.actionGuid,
                            ActionStatus.InternalError,
                            "Полис недействителен. Внутренняя ошибка.",
                            id
                        )
                    }
                }

                // Re-read so the list includes the inserted rows and the changed statuses.
                val data = db.getDMSPolicies(user.PatientId)
                _dmsPolicies.value = data
                _dmsPoliciesError.value = null
            } catch (e: Exception) {
                Log.e("DMSViewModel", "Failed to fetch user policies: $e")
                _dmsPoliciesError.value = e.message ?: e.toString()
            } finally {
                _isLoadingPolicies.value = false
            }
        }
    }

    /**
     * The delete runs synchronously; false is returned for a non-positive userId, a null or empty
     * guid, or any exception. currentPolicy is cleared only when db reported a deletion.
     */
    fun deleteDMS(userId: Int, dmsActionGuid: String?): Boolean {
        return try {
            if (userId <= 0 || dmsActionGuid.isNullOrEmpty()) false
            else {
                val r = db.deleteDMSPolicy(dmsActionGuid)
                scope.launch {
                    update(userId)
                    if (r) _currentPolicy.value = null
                }
                r
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Any exception yields false, so a failed request looks the same as having no active policy;
     * the check uses the main user's phone and the current date string.
     */
    suspend fun hasActiveDMSPolicy(userId: Int): Boolean {
        return try {
            service.checkActiveDMSPolicy(
                HasActiveDMSPolicyRequest(
                    medorgId,
                    getUserBarcode(userId),
                    getMainUserPhone(),
                    DateUtils.getCurrentDateString()
                )
            ).hazActiveDMSPolicy
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Runs on the caller's thread; non-positive ids are ignored, and errors are swallowed so the
     * previous values stay.
     */
    fun update(userId: Int) {
        if (userId <= 0) return
        try {
            _dmsPolicies.value = db.getDMSPolicies(userId)
            val currentPolicy = _currentPolicy.value
            if (currentPolicy != null) {
                // Matched by actionGuid, not id, because locally sent policies have a null id;
                // when nothing matches, currentPolicy is left as it is.
                _dmsPolicies.value.firstOrNull { it.actionGuid == currentPolicy.actionGuid }?.let {
                    _currentPolicy.value = it
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Clears only the list and its error; currentPolicy, the loading flags and the send state are
     * untouched.
     */
    fun reset() {
        _dmsPolicies.value = emptyList()
        _dmsPoliciesError.value = null
    }
}
