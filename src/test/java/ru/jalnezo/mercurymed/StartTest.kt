package ru.jalnezo.mercurymed

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PhoneLoginActivity
import ru.jalnezo.simedpatientcommon.start.StartActivity
import stubs.server.ClinicServer

/** The app's start: the launcher activity with the clinic's server (StartOfflineTest: without it). */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        // up before Robolectric creates the application, whose start fetches from it at once
        private lateinit var server: ClinicServer
        @BeforeClass @JvmStatic fun startServer() { server = Screens.server() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    @Test
    fun newInstallGoesFromTheLauncherToPhoneLogin() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        Screens.run(5000)
        assertEquals(PhoneLoginActivity::class.java.name, Screens.nextStarted()?.component?.className)
        assertTrue(start.isFinishing)
    }
}
