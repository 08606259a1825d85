/*
 * Lays a PIN lock overlay over the given content, sliding it up whenever the screen should be
 * locked. The mode starts as UnlockPin when a PIN is stored and as CreatePin otherwise. Creating a
 * PIN goes through ConfirmPin and then back to UnlockPin. lockScreen is set by the manager on
 * resume, by a lock broadcast, by PIN entry and by the fingerprint result, and every unlock
 * records last activity in the manager. A reset broadcast switches the mode back to CreatePin.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LifecycleStartEffect
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PinLock(enabled: Boolean = true,
            pinLength: Int = 4,
            onPinCreated: (() -> Unit)? = null,
            content: @Composable () -> Unit) {

    val scope = rememberCoroutineScope()
    // The hosting activity must be a ComponentActivity, or this cast throws.
    val context = LocalActivity.current as ComponentActivity
    val manager = remember { PinLockManager.getInstance(context) }
    val biometricManager = remember { FingerprintManager(context) }

    var newPin by remember { mutableStateOf("") }

    var mode by remember {
        // The remember call has no keys, so the starting mode is chosen only on first composition.
        mutableStateOf(if (manager.isPinExists()) PinLockMode.UnlockPin else PinLockMode.CreatePin)
    }
    var lockScreen by remember {
        // Having no PIN yet forces the overlay even when shouldLockScreen returns false.
        mutableStateOf((manager.shouldLockScreen() || mode == PinLockMode.CreatePin))
    }

    val lockBroadcastReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Lock requests are ignored while a PIN is being created or confirmed.
                if (mode == PinLockMode.UnlockPin && enabled) lockScreen = enabled
            }
        }
    }
    val pinResetBroadcastReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only the mode changes here, so the overlay shows in create mode only once
                // lockScreen is true.
                mode = PinLockMode.CreatePin
            }
        }
    }

    var biometricAuthError by remember { mutableStateOf<String?>(null) }

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Only unlock mode re-checks on resume, so a lock raised during creation stays until the
        // PIN is set.
        if (mode == PinLockMode.UnlockPin) lockScreen = manager.shouldLockScreen()
    }
    LifecycleStartEffect(Unit) {
        // Registered on start and unregistered on stop or dispose, so each receiver is registered
        // exactly once while visible.
        ContextCompat.registerReceiver(context, lockBroadcastReceiver,
            IntentFilter("ru.jalnezo.LOCK_SCREEN"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(context, pinResetBroadcastReceiver,
            IntentFilter("ru.jalnezo.PIN_RESET"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Unregistering here pairs each registration from start with one removal, so a restart
        // does not register twice.
        onStopOrDispose {
            context.unregisterReceiver(lockBroadcastReceiver)
            context.unregisterReceiver(pinResetBroadcastReceiver)
        }
    }

    LaunchedEffect(lockScreen) {
        // This runs each time lockScreen changes, but only a change to false records activity.
        if (!lockScreen) manager.updateLastActive()
    }

    Box {
        content()

        // The overlay is drawn above the content. It slides in over 500 ms, and its exit starts
        // 250 ms late and then takes 500 ms.
        AnimatedVisibility(visible = enabled && lockScreen,
            enter = slideInVertically(animationSpec = tween(500)) { it },
            exit = slideOutVertically(animationSpec = tween(500, delayMillis = 250)) { it }
        ) {

            // The fingerprint button appears only when the device reports biometrics as available.
            val available = biometricManager.isAvailable

            PinLockScreen(
                mode, pinLength,
                onPinFilled = { pin ->
                    return@PinLockScreen when (mode) {
                        PinLockMode.CreatePin -> {
                            // Example: entering 1234 stores it and asks for confirmation. A
                            // confirmation of 1235 returns to CreatePin with false, while 1234
                            // goes on to setPin.
                            newPin = pin; mode = PinLockMode.ConfirmPin; true
                        }
                        PinLockMode.ConfirmPin -> if (newPin != pin) {
                            mode = PinLockMode.CreatePin; false
                        } else {
                            // If setPin returns false, the lock stays shown.
                            lockScreen = !manager.setPin(pin)
                            scope.launch {
                                // The mode switches to UnlockPin 500 ms after the PIN is set, not
                                // at once.
                                delay(500)
                                mode = PinLockMode.UnlockPin
                            }
                            // The callback runs whatever setPin returned.
                            onPinCreated?.invoke()
                            true
                        }
                        PinLockMode.UnlockPin -> {
                            val verified = manager.verifyPin(pin)
                            lockScreen = !verified
                            verified
                        }
                        else -> true
                    }
                },
                showFingerprint = available,
                onFingerButtonClick = { biometricManager.authenticate { isSuccess, error ->
                    lockScreen = !isSuccess
                    // A failed scan keeps the lock shown, and the error overwrites any earlier
                    // one.
                    biometricAuthError = error
                } }
            )
        }
    }
}
