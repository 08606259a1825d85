/*
 * Holds app-wide navigation UI flags as state flows: private mutable flows are exposed read-only,
 * and the setters or lockNavMenu update them, so observers always see the latest value.
 */
package ru.jalnezo.simedpatientcommon.core

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppStateViewModel(application: Application): AndroidViewModel(application) {
    private val _navDrawerGesturesEnabled = MutableStateFlow(true)
    private val _navMenuEnabled = MutableStateFlow(true)
    /**
     * Null means no lock message; only lockNavMenu writes it, so it is non-null only after
     * lockNavMenu(true, text).
     */
    private val _navLockMessage = MutableStateFlow<String?>(null)
    private val _showBottomNavBar = MutableStateFlow(true)

    val navDrawerGesturesEnabled: StateFlow<Boolean> = _navDrawerGesturesEnabled.asStateFlow()
    val navMenuEnabled: StateFlow<Boolean> = _navMenuEnabled.asStateFlow()
    val navLockMessage: StateFlow<String?> = _navLockMessage.asStateFlow()
    val showBottomNavBar: StateFlow<Boolean> = _showBottomNavBar.asStateFlow()

    fun setNavDrawerGesturesEnabled(on: Boolean) {
        _navDrawerGesturesEnabled.value = on
    }

    fun setNavMenuEnabled(on: Boolean) {
        _navMenuEnabled.value = on
    }

    fun setShowBottomNavBar(on: Boolean) {
        _showBottomNavBar.value = on
    }

    fun lockNavMenu(on: Boolean, lockMessage: String? = null) {
        _navDrawerGesturesEnabled.value = !on
        _navMenuEnabled.value = !on
        // Unlocking always clears the message, even if one is passed: lockNavMenu(false, "x")
        // leaves it null.
        _navLockMessage.value = if (on) lockMessage else null
    }
}
