package ru.jalnezo.mercurymed

import android.view.Choreographer
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.shadows.ShadowChoreographer
import java.lang.reflect.Modifier
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * The manifest's application as Robolectric hosts it (robolectric.properties). Android creates the manifest's providers before
 * Application.onCreate; Robolectric doesn't (robolectric#8461), so this does what androidx.startup's InitializationProvider does
 * there, initialise WorkManager, and then runs the app's own MercurymedApplication. Robolectric also keeps the JVM's statics from
 * test to test, where a real start has none: the app's singletons are cleared first. Frames come with the clock, as on a
 * device: Robolectric's default runs each frame at once and moves the clock on, so a spinner that never stops never lets the
 * main looper idle. Compose keeps its main-thread dispatcher in a static, bound to the first test's Choreographer; Robolectric
 * gives each test a new Choreographer and drops the messages queued at the end of the last one, which can leave that dispatcher
 * waiting for a frame or a dispatch that never comes: it is pointed at this test's Choreographer with nothing pending.
 */
class HostApplication : MercurymedApplication() {
    private val singletons = listOf("core.ApplicationDataManager", "pinlock.PinLockManager", "core.repository.ClinicRepository",
        "core.repository.InsuranceOrganizationsRepository", "core.actions.ActionsService", "core.api.ApiClient")

    override fun onCreate() {
        ShadowChoreographer.setPaused(true)
        freshComposeDispatcher()
        for (name in singletons) Class.forName("ru.jalnezo.simedpatientcommon.$name").declaredFields
            .filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) && !it.type.isPrimitive }
            .forEach { it.isAccessible = true; it.set(null, null) }
        // view models get their Application from this factory's static instance, which still holds the last test's
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        super.onCreate()
    }

    private fun freshComposeDispatcher() {
        val type = Class.forName("androidx.compose.ui.platform.AndroidUiDispatcher")
        val main = type.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
        if (!main.isInitialized()) return
        val dispatcher = (main.value as CoroutineContext)[ContinuationInterceptor]!!
        fun set(owner: Any, name: String, value: Any) =
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        val choreographer = Choreographer.getInstance()
        set(dispatcher, "choreographer", choreographer)
        set(type.getMethod("getFrameClock").invoke(dispatcher), "choreographer", choreographer)
        set(dispatcher, "scheduledFrameDispatch", false)
        set(dispatcher, "scheduledTrampolineDispatch", false)
    }
}
