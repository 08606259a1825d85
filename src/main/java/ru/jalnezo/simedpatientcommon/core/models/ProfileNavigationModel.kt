/*
 * Holds the navigation start destination as a StateFlow that begins at "profile", is overwritten
 * by rememberDestination and is restored to that default by resetDestination.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Mantains user navigation and destinations in application
 */
class ProfileNavigationModel(application: Application) : AndroidViewModel(application) {
    /**
     * The initial value and resetDestination share this literal, so changing only one makes a
     * reset differ from the first start.
     */
    private val _startDestination : MutableStateFlow<String> = MutableStateFlow("profile")

    val startDestination : StateFlow<String> = _startDestination.asStateFlow()

    fun rememberDestination(dest: String){
        _startDestination.value = dest
    }

    fun resetDestination(){
        _startDestination.value = "profile"
    }
}
