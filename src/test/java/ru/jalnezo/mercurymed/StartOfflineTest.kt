/*
 * Launches StartActivity with no clinic server running, so its first fetches fail, and checks that
 * the init-failure page and its retry button appear.
 */
package ru.jalnezo.mercurymed

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.jalnezo.simedpatientcommon.start.StartActivity

/** The app's start without the clinic's server. */
@RunWith(RobolectricTestRunner::class)
class StartOfflineTest {
    @Test
    fun unreachableServerShowsTheInitFailurePage() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // Lets the app run for 5000 ms so the failed fetches settle and the failure page composes
        // before its texts are read.
        Screens.run(5000)
        assertTrue(Screens.texts(start).any { it.startsWith("Не удалось инициализировать приложение") })
        assertTrue("Повторить попытку" in Screens.texts(start))
    }
}
