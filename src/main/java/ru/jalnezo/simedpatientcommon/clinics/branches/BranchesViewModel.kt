/*
 * Holds one Boolean flag that starts true. Callers write and read it synchronously through the
 * StateFlow's current value, and no flow is exposed.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow

class BranchesViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val _isStartPage = MutableStateFlow(true)

    fun setIsOnStartPage(on: Boolean) {
        _isStartPage.value = on
    }

    fun isOnStartPage() = _isStartPage.value

}
