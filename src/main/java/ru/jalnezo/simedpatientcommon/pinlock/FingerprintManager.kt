/*
 * Runs strong-biometric login through one BiometricPrompt built at construction. Each authenticate
 * call stores its callback in shared state, which the prompt's handlers read when results arrive.
 * Success passes true and null, errors pass false with the system text, and a rejected fingerprint
 * passes false with a fixed retry message. The context must be a FragmentActivity, otherwise the
 * cast throws.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class FingerprintManager(context: Context) {
    private val biometricManager = BiometricManager.from(context)
    private val biometricPrompt: BiometricPrompt

    /**
     * Computed once at construction, so later enrolment changes are not reflected.
     */
    val isAvailable = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Only the latest callback is kept; a new authenticate call replaces it.
     */
    private val biometricAuthCallback: MutableState<((Boolean, String?) -> Unit)?> = mutableStateOf(null)

    init {
        biometricPrompt = BiometricPrompt(
            context as FragmentActivity,
            ContextCompat.getMainExecutor(context),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    biometricAuthCallback.value?.invoke(false, errString.toString())
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    biometricAuthCallback.value?.invoke(true, null)
                }

                // Fires on each rejected attempt while the prompt stays open, so the callback may
                // get false several times.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    biometricAuthCallback.value?.invoke(false, "Отпечаток не принят. Попробуйте снова.")
                }
            }
        )
    }

    fun authenticate(callback: (Boolean, String?) -> Unit) {
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Биометрическая аутентификация")
            .setDescription("Используйте отпечаток пальца для входа")
            .setNegativeButtonText("Отмена")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            )
            .build()

        // Set before the prompt is shown so its handlers call this caller.
        biometricAuthCallback.value = callback
        biometricPrompt.authenticate(promptInfo)
    }
}
