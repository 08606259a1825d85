/*
 * Drives two dialogs, user selection and user authentication, through boolean StateFlows that the
 * UI observes, and stores each dialog's options in plain properties. showSelectUser writes the
 * check-mark, main-user and next-fragment options before it raises the flag, so an observer
 * reacting to the flag reads the new options. Hiding the selection dialog clears nextFragment but
 * keeps the other options. showUserAuthDialog likewise records the user id before it shows the
 * dialog.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment

/**
 * This class mantains current user selection state
 */
class SelectUserViewModel(application: Application) : AndroidViewModel(application) {
    private val _showSelectUserDialog = MutableStateFlow(false)
    private val _showUserAuthDialog = MutableStateFlow(false)

    val showSelectUserDialog = _showSelectUserDialog.asStateFlow()
    val showAuthDialog = _showUserAuthDialog.asStateFlow()

    /**
     * These options are not flows, so a change reaches the UI only through a later flag emission.
     */
    var showCheckMark : Boolean = false
        private set

    var mainUserMode : Boolean = false
        private set

    var nextFragment : NextFragment? = null
        private set

    var authUser : Int = 0
        private set

    fun showSelectUser(showCheckMark: Boolean = false, mainUserMode: Boolean = false, nextFragment: NextFragment? = null){
        this.showCheckMark = showCheckMark
        this.mainUserMode = mainUserMode
        this.nextFragment = nextFragment
        _showSelectUserDialog.value = true
    }

    fun hideSelectUserDialog() {
        _showSelectUserDialog.value = false
        this.nextFragment = null
    }

    fun hideUserAuthDialog(){
        _showUserAuthDialog.value = false
    }

    fun showUserAuthDialog(userId:Int){
        authUser = userId
        _showUserAuthDialog.value = true
    }
}
