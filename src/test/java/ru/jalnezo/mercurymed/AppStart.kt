package ru.jalnezo.mercurymed

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.jalnezo.simedpatientcommon.start.StartActivity
import stubs.server.ClinicServer

/**
 * The app's start (README: `mvn -B test -Dtest=AppStart`), not a test: the server's replacement, then the application from the
 * manifest and the launcher activity, following each activity that the app starts; prints each screen's texts and writes its
 * screenshot. `-Dserver=off` starts without the server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    companion object {
        private var server: ClinicServer? = null

        @BeforeClass @JvmStatic
        fun startServer() {
            if (System.getProperty("server") != "off") server = Screens.server()
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server?.stop()
        }
    }

    @Test
    fun start() {
        var intent: Intent? = Intent(ApplicationProvider.getApplicationContext(), StartActivity::class.java)
        var screen = 0
        while (intent != null && screen < 5) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            Screens.run(6000)
            println("== ${type.simpleName}")
            Screens.texts(activity).forEach { println("   $it") }
            println("   screenshot: ${Screens.screenshot(activity, "start-${++screen}-${type.simpleName}")}")
            intent = Screens.nextStarted()
        }
    }
}
