/*
 * Keeps an app-wide PIN lock. It stores a salted hash of the PIN, with its salt and algorithm
 * name, in the default shared preferences. It decides from the last-activity time and a timeout
 * whether the screen must lock, and it announces locks and PIN removal through broadcasts limited
 * to the app's own package. Callers report activity through onUserInteraction or updateLastActive,
 * which stamp the current time and restart a one-shot timer whose expiry sends the lock broadcast.
 * The in-memory last-active time is loaded from preferences when the object is created, written
 * back by saveLastActive and zeroed by lockScreen.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.CountDownTimer
import android.preference.PreferenceManager
import android.util.Base64
import androidx.core.content.edit

import java.security.SecureRandom

class PinLockManager private constructor(context: Context) {

    private val prefs: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    private var lockTimer: OneShotLockTimer? = null

    private val PASSWORD_PREFERENCE_KEY = "PASSCODE"
    private val PASSWORD_ALGORITHM_PREFERENCE_KEY = "ALGORITHM"
    private val LAST_ACTIVE_MILLIS_PREFERENCE_KEY = "LAST_ACTIVE_MILLIS"
    private val TIMEOUT_MILLIS_PREFERENCE_KEY = "TIMEOUT_MILLIS_PREFERENCE_KEY"
    private val ONLY_BACKGROUND_TIMEOUT_PREFERENCE_KEY = "ONLY_BACKGROUND_TIMEOUT_PREFERENCE_KEY"
    private val PASSWORD_SALT_PREFERENCE_KEY = "PASSWORD_SALT_PREFERENCE_KEY"
    private val DEFAULT_PASSWORD_SALT = "7xn7@c$"
    private val DEFAULT_TIMEOUT: Long = 10 * 1000
    private val KEY_LENGTH = 256


    @Volatile
    private var lastActive: Long = prefs.getLong(LAST_ACTIVE_MILLIS_PREFERENCE_KEY, 0)

    fun enable() {
        restartLockTimer()
    }

    fun shouldLockScreen(): Boolean {
        if (!isPinExists()) return false
        // With the 10 s default, 9000 ms since the last activity keeps the screen open, while
        // 10001 ms locks it.
        val passedTime = System.currentTimeMillis() - lastActive
        return lastActive <= 0 || passedTime > timeout
    }

    var timeout: Long
        get() = prefs.getLong(TIMEOUT_MILLIS_PREFERENCE_KEY, DEFAULT_TIMEOUT)
        set(timeoutMs) {
            prefs.edit {
                putLong(TIMEOUT_MILLIS_PREFERENCE_KEY, timeoutMs)
            }
        }

    fun isPinExists(): Boolean {
        val passcode = prefs.getString(PASSWORD_PREFERENCE_KEY, null)
        return passcode != null && passcode.isNotEmpty()
    }

    fun removePin() {
        prefs.edit {
            remove(PASSWORD_PREFERENCE_KEY)
            remove(PASSWORD_SALT_PREFERENCE_KEY)
            remove(PASSWORD_ALGORITHM_PREFERENCE_KEY)
            // Clearing the stored last-active time means a later process start loads zero, while
            // the in-memory value is left unchanged.
            remove(LAST_ACTIVE_MILLIS_PREFERENCE_KEY)
        }
        sendPinResetBroadcast.invoke()
    }

    fun verifyPin(pin:String): Boolean {
        val salt = prefs.getString(PASSWORD_SALT_PREFERENCE_KEY, "")
        val passcode = prefs.getString(PASSWORD_PREFERENCE_KEY, "")
        // The stored algorithm name picks the hash, so a PIN keeps verifying under the algorithm
        // it was saved with.
        val algorithm = Algorithm.getAlgorithm(prefs.getString(PASSWORD_ALGORITHM_PREFERENCE_KEY, "").orEmpty())
        // The salt wraps the PIN on both sides exactly as in setPin, and the comparison below
        // ignores letter case.
        val hashedPasscode = Encryptor.getSHA(salt + pin + salt, algorithm)
        return passcode.equals(hashedPasscode, ignoreCase = true)
    }

    fun setPin(pin: String): Boolean {
        // A fresh salt is made on every call, so setting the same PIN twice stores different
        // hashes.
        val salt = generateSalt()
        val passcode = Encryptor.getSHA(salt + pin + salt, Algorithm.SHA256)
        prefs.edit {
            putString(PASSWORD_PREFERENCE_KEY, passcode)
            putString(PASSWORD_ALGORITHM_PREFERENCE_KEY, Algorithm.SHA256.value)
            putString(PASSWORD_SALT_PREFERENCE_KEY, salt)
        }
        return true
    }

    /**
     * Persists the in-memory time so that a restarted process resumes the same idle period.
     */
    fun saveLastActive() {
        prefs.edit {
            putLong(LAST_ACTIVE_MILLIS_PREFERENCE_KEY, lastActive)
        }
    }

    fun updateLastActive() {
        lastActive = System.currentTimeMillis()
        restartLockTimer()
    }

    fun lockScreen() {
        prefs.edit {
            putLong(LAST_ACTIVE_MILLIS_PREFERENCE_KEY, 0)
        }
        lastActive = 0
        sendLockBroadcast()
    }

    fun onUserInteraction() {
        // Interaction after the timeout does not refresh the time, so touching an expired screen
        // cannot extend the session.
        if (!shouldLockScreen()) {
            updateLastActive()
        }
    }

    private fun restartLockTimer() {
        lockTimer?.cancel()
        lockTimer = OneShotLockTimer()
        lockTimer?.start()
    }

    /**
     * Both arguments read timeout when the timer is built, so a new timeout applies from the next
     * restart. The interval is longer than the duration, so only onFinish does any work.
     */
    inner class OneShotLockTimer : CountDownTimer(timeout, timeout + 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Not used
        }

        override fun onFinish() {
            sendLockBroadcast()
        }
    }

    private fun generateSalt(): String {
        var bytes = ByteArray(KEY_LENGTH)
        try {
            val random = SecureRandom.getInstance("SHA1PRNG")
            random.nextBytes(bytes)
        } catch (e: Exception) {
            bytes = DEFAULT_PASSWORD_SALT.toByteArray()
        }

        // 256 random bytes encode to 342 characters with no padding and no line breaks.
        return Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * Restricting the intent to the app's package means only the app's own receivers get the lock
     * event.
     */
    private val sendLockBroadcast: () -> Unit = {
        val intent = Intent(LOCK_SCREEN_BROADCAST).setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    private val sendPinResetBroadcast: () -> Unit = {
        val intent = Intent(PIN_RESET_BROADCAST).setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    companion object {
        const val LOCK_SCREEN_BROADCAST = "ru.jalnezo.LOCK_SCREEN"
        const val PIN_RESET_BROADCAST = "ru.jalnezo.PIN_RESET"
        @Volatile
        private var instance: PinLockManager? = null

        /**
         * Double-checked locking; the application context from the first call is kept for the
         * singleton's lifetime.
         */
        fun getInstance(context: Context): PinLockManager {
            return instance ?: synchronized(this) {
                instance ?: PinLockManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
