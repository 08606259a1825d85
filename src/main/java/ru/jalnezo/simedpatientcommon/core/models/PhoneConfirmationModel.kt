/*
 * Runs code confirmation for several flows: deleting the profile, signing a document, resetting a
 * password, registering a phone and confirming an email. Results reach the UI as read-only state
 * flows. Each request method clears the previous attempt with reset, starts the shared 30-second
 * timer that drives requestBlockedSecs, and launches a coroutine that stores the server's code or
 * an error text. The matching confirm method sends the user's code and sets isSuccess or
 * codeError. All flows share the same backing state, so callers should reset before switching
 * flows. Errors caught inside the launched work reach the caller only through codeError.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.os.CountDownTimer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.jalnezo.simedpatientcommon.Decode
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.requests.CodeConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmDeleteUserRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmEmailRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmForgotPasswordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteUserRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ForgotPasswordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PhoneConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignDocumentConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignDocumentRequest
import ru.jalnezo.simedpatientcommon.core.constants.PhoneValidationMode
import ru.jalnezo.simedpatientcommon.core.constants.SettingType

class PhoneConfirmationModel(application: Application) : BaseViewModel(application) {

    /**
     * Null means no error to show. It is set by the failure branches and cleared by clearError,
     * reset and the start of confirmSignDocument.
     */
    private val _codeError: MutableStateFlow<String?> = MutableStateFlow(null)
    /**
     * Holds the code returned by a request call. After a successful confirmSignDocument it holds
     * the code the user entered instead.
     */
    private val _code: MutableStateFlow<String?> = MutableStateFlow(null)
    private val _isSuccess = MutableStateFlow(false)
    /**
     * Seconds left before another code may be requested; 0 means no block is active.
     */
    private val _blockSecs = MutableStateFlow(0)
    private val _password: MutableStateFlow<String?> = MutableStateFlow(null)
    private val _isPasswordSent = MutableStateFlow(false)
    private val _phone: MutableStateFlow<String?> = MutableStateFlow(null)
    private val _isPhoneConfirmed = MutableStateFlow(false)
    /**
     * Has no StateFlow; isAccountExists reads a snapshot. Only confirmRegisterPhone writes it.
     */
    private val _isAccountExists = MutableStateFlow(false)

    val codeError: StateFlow<String?> = _codeError.asStateFlow()
    val code: StateFlow<String?> = _code.asStateFlow()
    val isSuccess: StateFlow<Boolean> = _isSuccess.asStateFlow()
    val requestBlockedSecs: StateFlow<Int> = _blockSecs.asStateFlow()
    val phone: StateFlow<String?> = _phone.asStateFlow()
    val password: StateFlow<String?> = _password.asStateFlow()
    val isPhoneConfirmed: StateFlow<Boolean> = _isPhoneConfirmed.asStateFlow()
    val isPasswordSent: StateFlow<Boolean> = _isPasswordSent.asStateFlow()

    // Counts down the seconds until a new code may be requested
    private val timer = object : CountDownTimer(30000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates, so 29 400 ms left shows as 29 and the final partial
            // second shows as 0.
            _blockSecs.value = (millisUntilFinished / 1000).toInt()
        }
        override fun onFinish() {
            _blockSecs.value = 0
        }
    }

    /**
     * Read once when the model is built, with 1 as the default when the option is absent. Later
     * changes to the setting are not seen by this instance.
     */
    private val smsMode = SettingsManager.getIntOption(application, medorgId, SettingType.PhoneValidationMode, 1) == PhoneValidationMode.SMS.mode

    fun isSMSMode(): Boolean = smsMode

    fun isAccountExists(): Boolean = _isAccountExists.value

    fun clearError() {
        _codeError.value = null
    }

    /**
     * Clears only the outcome of the current attempt. Password, phone and the confirmed/sent flags
     * survive, which is why every request method calls this first.
     */
    fun reset() {
        _isSuccess.value = false
        _code.value = null
        _codeError.value = null
    }

    /**
     * Full clear between flows. With keepPhone = true a phone stored by setPhone or
     * confirmRegisterPhone is kept.
     */
    fun resetAll(keepPhone: Boolean = false) {
        _password.value = null
        _isPasswordSent.value = false
        _isPhoneConfirmed.value = false
        if(!keepPhone) _phone.value = null
        reset()
    }

    fun requestDeleteProfile() {
        reset()
        // The timer starts before the network call, so the block countdown runs even if the
        // request then fails.
        timer.start()
        this.scope.launch {
            try {
                // The phone and barcode both come from the main user stored in db.
                val rsp = service.deleteUserRequest(DeleteUserRequest(medorgId, db.getMainUser().Phone, getUserBarcode(db.getMainUser().PatientId)))
                _code.value = rsp.code
                if (!rsp.success) _codeError.value = "Неизвестная ошибка"
            }
            catch (e: Exception) {
                _codeError.value = getApplication<Application>().resources.getString(R.string.sign_contract_get_code_error) + ": " + e.message
            }
        }
    }

    fun confirmDeleteProfile(code: String) {
        this.scope.launch {
            try {
                // The response body is ignored; any call that does not throw counts as success.
                service.deleteUserConfirm(ConfirmDeleteUserRequest(medorgId, db.getMainUser().Phone, getUserBarcode(db.getMainUser().PatientId), code))
                _isSuccess.value = true
            } catch (e: HttpException) {
                // 401 and 403 both mean a wrong code. Any other HTTP status, such as 500, shows
                // the generic unknown-error text.
                if (e.code() == 403 || e.code() == 401) {
                    _codeError.value = getApplication<Application>().getString(R.string.confirmation_code_error)
                } else {
                    _codeError.value = getApplication<Application>().getString(R.string.unknown_error)
                }
            } catch (e: Exception) {
                _codeError.value = getApplication<Application>().getString(R.string.unknown_error)
            }
        }
    }

    fun requestSignDocument() {
        // The guid is the MD5 of the user's phone concatenated with a string resource. It is
        // computed before reset and outside the try block, so failures here are not turned into
        // codeError.
        val guid = Decode.MD5(db.getMainUser().Phone + getApplication<Application>().getString(R.string.keyForPhoneConfirmation))
        reset()
        timer.start()
        this.scope.launch {
            try {
                val rsp = service.requestSignDocumentConfirmationCode(SignDocumentRequest(medorgId, db.getMainUser().Phone, guid))
                _code.value = rsp.code
                if (!rsp.success) _codeError.value = getApplication<Application>().resources.getString(R.string.sign_contract_get_code_error)
            }
            catch (e: Exception) {
                _codeError.value = getApplication<Application>().resources.getString(R.string.sign_contract_get_code_error) + ": " + e.message
            }
        }
    }

    fun confirmSignDocument(code: String) {
        // Clears any old error so it does not stay visible while the new check is in flight.
        _codeError.value = null
        this.scope.launch {
            try {
                val rsp = service.sendSignDocumentConfirmationCode(SignDocumentConfirmationRequest(medorgId, db.getMainUser().Phone, code))
                if(rsp.success) {
                    // Stores the code the server accepted, replacing whatever the request call
                    // returned.
                    _code.value = code
                    _isSuccess.value = true
                }
                else {
                    _codeError.value = getApplication<Application>().getString(R.string.confirmation_code_error)
                }
            }
            catch (e: Exception) {
                _codeError.value = e.message ?: e.toString()
            }
        }
    }

    fun requestResetPassword(phone: String) {
        val guid = Decode.MD5(phone + getApplication<Application>().getString(R.string.keyForPhoneConfirmation))
        reset()
        timer.start()
        // Drops a previous true value so the UI does not act on an earlier sent state during this
        // request.
        _isPasswordSent.value = false

        this.scope.launch {
            try {

                val rsp = service.resetPasswordRequest(ForgotPasswordRequest(medorgId, phone, guid, getApplication<Application>().getString(R.string.phone_prefix_for_token)))
                _code.value = rsp.code
                if (!rsp.success) {
                    _codeError.value = getApplication<Application>().resources.getString(R.string.sign_contract_get_code_error)
                    // Leaves the coroutine early so isPasswordSent stays false when the server
                    // reports failure.
                    return@launch
                }
                _isPasswordSent.value = true
            }
            catch (e: Exception) {
                _codeError.value = getApplication<Application>().resources.getString(R.string.sign_contract_get_code_error) + ": " + e.message
            }
        }
    }

    fun confirmResetPassword(phone: String, code: String) {
        this.scope.launch {
            try {
                // The phone prefix resource is sent along with the phone and code.
                val rsp = service.resetPasswordConfirm(ConfirmForgotPasswordRequest(medorgId, phone, code, getApplication<Application>().getString(R.string.phone_prefix_for_token)))
                if(rsp.success) {
                    _isSuccess.value = true
                    _password.value = rsp.password
                    // After success no further code is needed, so the countdown stops and the
                    // block is lifted at once.
                    timer.cancel()
                    _blockSecs.value = 0
                }
                else {
                    _codeError.value = getApplication<Application>().getString(R.string.confirmation_code_error)
                }
            }
            catch (e: Exception) {
                _codeError.value = e.message ?: e.toString()
            }
        }
    }

    fun requestRegisterPhone(phone: String) {
        val guid = Decode.MD5(phone + getApplication<Application>().getString(R.string.keyForPhoneConfirmation))
        reset()
        timer.start()

        this.scope.launch {
            try {
                val rsp = service.registerPhoneRequest(PhoneConfirmationRequest(medorgId, phone, guid))
                // Only the code is stored; rsp.success is not consulted in this flow.
                _code.value = rsp.code
            }
            catch (e: Exception) {
                _codeError.value = getApplication<Application>().resources.getString(R.string.sign_contract_get_code_error) + ": " + e.message
            }
        }
    }

    fun confirmRegisterPhone(phone: String, code: String) {
        this.scope.launch {
            try {
                // A non-throwing response marks the phone confirmed and copies the account flag,
                // password and phone from it. A 401 maps to the wrong-code text; other HTTP errors
                // map to unknown error.
                val rsp = service.registerPhoneConfirm(CodeConfirmationRequest(medorgId, code, phone, getApplication<Application>().getString(R.string.phone_prefix_for_token)))
                _isSuccess.value = true
                _isPhoneConfirmed.value = true
                _isAccountExists.value = rsp.accountExist
                _password.value = rsp.password_test
                // The phone the server returns replaces whatever was stored before.
                _phone.value = rsp.phone
            }
            catch (e: HttpException) {
                if(e.code() == 401) {
                    _codeError.value = getApplication<Application>().getString(R.string.confirmation_code_error)
                }
                else {
                    _codeError.value = getApplication<Application>().getString(R.string.unknown_error)
                }
            }
            catch (e: Exception) {
                _codeError.value = e.message ?: e.toString()
            }
        }
    }

    fun confirmEmail(barcode: String, code: String) {
        this.scope.launch {
            try {
                // The email is looked up locally by barcode, and the phone comes from
                // getMainUserPhone.
                val rsp = service.confirmEmail(ConfirmEmailRequest(medorgId, barcode, getMainUserPhone(), db.getUserEmailByBarcode(barcode), code))
                // isSuccess mirrors rsp.success, so a false reply both clears success and sets the
                // wrong-code text.
                _isSuccess.value = rsp.success
                if (!rsp.success) {
                    _codeError.value = getApplication<Application>().getString(R.string.confirmation_code_error)
                }
            } catch (e: HttpException) {
                if(e.code() == 401) {
                    _codeError.value = getApplication<Application>().getString(R.string.confirmation_code_error)
                }
                else {
                    _codeError.value = getApplication<Application>().getString(R.string.unknown_error)
                }
            }
            catch (e: Exception) {
                _codeError.value = e.message ?: e.toString()
            }
        }
    }

    /**
     * Lets a caller seed the phone directly, for example before resetAll(keepPhone = true).
     */
    fun setPhone(phone: String) {
        _phone.value = phone
    }
}
