package ru.jalnezo.mercurymed

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.shadows.ShadowChoreographer
import java.lang.reflect.Modifier

/**
 * The manifest's application as Robolectric hosts it (robolectric.properties). Android creates the manifest's providers before
 * Application.onCreate; Robolectric doesn't (robolectric#8461), so this does what androidx.startup's InitializationProvider does
 * there, initialise WorkManager, and then runs the app's own MercurymedApplication. Robolectric also keeps the JVM's statics from
 * test to test, where a real start has none: the app's singletons are cleared first. Frames come with the clock, as on a
 * device: Robolectric's default runs each frame at once and moves the clock on, so a spinner that never stops never lets the
 * main looper idle.
 */
class HostApplication : MercurymedApplication() {
    private val singletons = listOf("core.ApplicationDataManager", "pinlock.PinLockManager", "core.repository.ClinicRepository",
        "core.repository.InsuranceOrganizationsRepository", "core.actions.ActionsService", "core.api.ApiClient")

    override fun onCreate() {
        ShadowChoreographer.setPaused(true)
        for (name in singletons) Class.forName("ru.jalnezo.simedpatientcommon.$name").declaredFields
            .filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) && !it.type.isPrimitive }
            .forEach { it.isAccessible = true; it.set(null, null) }
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        super.onCreate()
    }
}
