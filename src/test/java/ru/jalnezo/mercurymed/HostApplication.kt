package ru.jalnezo.mercurymed

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * The manifest's application as Robolectric hosts it (robolectric.properties). Android creates the manifest's providers before
 * Application.onCreate; Robolectric doesn't (robolectric#8461), so this does what androidx.startup's InitializationProvider does
 * there, initialise WorkManager, and then runs the app's own MercurymedApplication.
 */
class HostApplication : MercurymedApplication() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        super.onCreate()
    }
}
