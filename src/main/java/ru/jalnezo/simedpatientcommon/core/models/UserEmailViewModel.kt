/*
 * Holds the screen state for reading and changing a patient's email address, and exposes each
 * value as a read-only state flow. getUserEmail fetches the address from the client card service
 * and saves it locally when the patient record has none. sendEmail checks the input, posts the new
 * address and, on success, stores it locally as unconfirmed with an expiry time. setEmailConfirmed
 * later marks the stored address as confirmed. Network work runs in the scope inherited from
 * BaseViewModel, so these flags change after the calls return, and resetErrors and reset clear
 * state between attempts.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.util.Log
import android.util.Patterns
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.api.requests.GetClientCardInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SendEmailRequest
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

class UserEmailViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Ten minutes in seconds (10 * 60 = 600), added to the current epoch seconds to give the
     * unconfirmed address's expiry.
     */
    private val EXPIRATION_TIMEOUT_S = 10 * 60L

    private val _email = MutableStateFlow<String?>(null)
    val email = _email.asStateFlow()

    /**
     * Starts true so the field shows no error before the first send attempt.
     */
    private val _isEmailValid = MutableStateFlow(true)
    val isEmailValid = _isEmailValid.asStateFlow()

    private val _emailSendError = MutableStateFlow<String?>(null)
    val emailSendError = _emailSendError.asStateFlow()

    private val _isSending = MutableStateFlow(false)
    val isSending = _isSending.asStateFlow()

    private val _isSendSuccess = MutableStateFlow(false)
    val isSendSuccess = _isSendSuccess.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _isError = MutableStateFlow(false)
    val isError = _isError.asStateFlow()

    fun getUserEmail(user: UserDataModel) {
        _isLoading.value = true

        scope.launch {
            try {
                val service = this@UserEmailViewModel.service
                val request = GetClientCardInfoRequest(
                    medorgId, getUserBarcode(user.PatientId), getMainUserPhone())
                val response = service.getClientCardInfo(request)

                _isError.value = false
                _email.value = response.email

                // Only fills in a missing local address, stored as confirmed with no expiry; an
                // address already on the record is left untouched.
                if (user.Email == null && response.email != null) {
                    db.setUserEmail(user.PatientId, response.email, true, null)
                }
            } catch (e: Exception) {
                _isError.value = true
                // A failed fetch clears any earlier address instead of leaving a stale one
                // visible.
                _email.value = null
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Returns false only when local validation fails; true means the request was started, and its
     * outcome arrives later through isSendSuccess or emailSendError.
     */
    fun sendEmail(user: UserDataModel, email: String?): Boolean {
        val emailFieldIsValid = validateEmail(email)
        _isEmailValid.value = emailFieldIsValid

        if (!emailFieldIsValid)
            return false

        _isSending.value = true
        _isSendSuccess.value = false

        scope.launch {
            try {
                val service = this@UserEmailViewModel.service
                val request = SendEmailRequest(
                    medorgId, getUserBarcode(user.PatientId),
                    getMainUserPhone(), email!!)
                val response = service.sendEmail(request)

                if (response.success) {
                    _isSendSuccess.value = true

                    // Store the unconfirmed address with its expiration time in epoch seconds
                    db.setUserEmail(user.PatientId, email, false,
                        System.currentTimeMillis() / 1000 + EXPIRATION_TIMEOUT_S)
                } else {
                    // A server rejection also marks the field invalid, so the UI shows
                    // emailSendError against it.
                    _isEmailValid.value = false
                    _emailSendError.value = "Сервер отклонил запрос на отправку адреса электронной почты."
                }
            } catch (e: Exception) {
                _isEmailValid.value = false
                _emailSendError.value = "Не удалось отправить запрос. Повторите попытку позднее."
            } finally {
                _isSending.value = false
            }
        }

        return true
    }

    fun setEmailConfirmed(user: UserDataModel) {
        // Runs on the caller's thread rather than in scope, and a failure is only logged, so the
        // caller gets no signal.
        try {
            db.setUserEmailConfirmed(user.PatientId, true)
        } catch (e: Exception) {
            Log.e("UserEmailViewModel", "Failed to update user email: " + e)
        }
    }

    fun resetErrors() {
        _isEmailValid.value = true
        _emailSendError.value = null
    }

    fun reset() {
        _isSendSuccess.value = false
        _isSending.value = false
        _isLoading.value = false
        resetErrors()
    }

    private fun validateEmail(email: String?): Boolean {
        // Null or empty input fails before the pattern check runs.
        return !email.isNullOrEmpty()
                && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
