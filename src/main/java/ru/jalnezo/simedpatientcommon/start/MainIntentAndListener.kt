/*
 * An open base activity for patient apps that sets up the screen and session tracking. On creation
 * it requests notification permission, builds the Compose content through initUI, picks the
 * opening transition, gets the shared PinLockManager and initialises UserDataViewModel. After
 * that, the lifecycle hooks pass user interaction to the lock manager, save the last-active moment
 * on pause and on stop, and start ActionsService in onStart and stop it in onStop.
 */
package ru.jalnezo.simedpatientcommon.start

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager

/**
 * Базовая реализация старте приложений пациента
 */
open class MainIntentAndListener : FragmentActivity() {
    /**
     * Assigned only in onCreate, after initUI, and read by onPause, onStop and onUserInteraction.
     */
    private lateinit var lockManager: PinLockManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermission()
        initUI()

        // overrideActivityTransition exists only from API 34, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // With no extras, the comparison is null == false, so there is no fade. Extras without
            // this key give getBoolean's default of false, so the fade is applied.
            if (intent.extras?.getBoolean("isWelcomeShown") == false) {
                overrideActivityTransition(
                    OVERRIDE_TRANSITION_OPEN,
                    android.R.anim.fade_in,
                    R.anim.splash_fade_out,
                    -1
                )
            }
        }

        lockManager = PinLockManager.getInstance(this)

        // ViewModelProvider scopes the model to this activity, so after a configuration change the
        // same instance comes back and init runs on it again.
        ViewModelProvider(this).get(UserDataViewModel::class).init()
    }

    /**
     * Subclasses override this to replace the content that is shown.
     */
    protected open fun initUI() {
        setContent {
            // здесь мы можем объяснить как мы хотим это отображать
            pinLockScreen()
        }
    }

    override fun onStart() {
        super.onStart()
        ActionsService.getInstance().start()
    }

    override fun onStop() {
        super.onStop()
        lockManager.saveLastActive()
        ActionsService.getInstance().stop()
    }

    override fun onPause() {
        lockManager.saveLastActive()
        super.onPause()
    }

    override fun onUserInteraction() {
        lockManager.onUserInteraction()
        super.onUserInteraction()
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            0
        )
    }
}
