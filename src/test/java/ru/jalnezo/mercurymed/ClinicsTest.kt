package ru.jalnezo.mercurymed

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navOptions
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.mapview.MapView
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.ClinicServer
import ru.jalnezo.simedpatientcommon.clinics.branches.BranchesScreen
import ru.jalnezo.simedpatientcommon.clinics.branches.navigateToBranches
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.RegulatoryDocsRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.RegulatoryDocsScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersScreen

/** Issue 6: the branches and their map, regulatory documents. */
@RunWith(RobolectricTestRunner::class)
class ClinicsTest {
    companion object {
        // Started before each test's application, whose start fetches the clinic's data.
        private lateinit var server: ClinicServer
        @BeforeClass @JvmStatic fun startServer() { server = Screens.server() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
    private lateinit var nav: NavHostController
    private var recordBranch = -1

    private fun host(content: @Composable () -> Unit): ComponentActivity {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        controller.get().setContent(content = content)
        controller.start().postCreate(null).resume().visible()
        Screens.run(2000)
        return controller.get()
    }

    private fun waitFor(activity: ComponentActivity, text: String) {
        SignedIn.waitFor { showsText(activity, text) }
        assertShows(activity, text)
    }

    /** The branches graph as the main screen hosts it (several branches), with the doctors' pages. */
    private fun branches(): ComponentActivity {
        val activity = host {
            nav = rememberNavController()
            NavHost(nav, startDestination = "home") {
                composable("home") {}
                BranchesScreen(nav, { recordBranch = it }, {}, null, null, null, false, false)
                WorkersScreen(nav) {}
            }
        }
        nav.navigateToBranches(navOptions {})
        Screens.run(1000)
        waitFor(activity, "Центральный филиал")
        return activity
    }

    private fun mapViews(v: View): List<MapView> =
        if (v is MapView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { mapViews(v.getChildAt(it)) } else emptyList()

    @Test
    fun branchListPageAndMapRouteToABranch() {
        val activity = branches()
        assertShows(activity, "Филиал на Ленинградском", "ул. Свободы, д. 10")
        clickText(activity, "Центральный филиал")
        assertShows(activity, "Пн-Пт 08:00-20:00", "center@mercurymed.example", "Врачи", "Услуги")
        // A tap on the branch page's map opens the full map centred on that branch.
        mapViews(activity.window.decorView).single().map.tap(Point(57.6261, 39.8845))
        Screens.run(2000)
        val map = mapViews(activity.window.decorView).single().map
        assertEquals(setOf(57.6261, 57.6679), map.mapObjects.placemarks.map { it.geometry.latitude }.toSet())
        val other = map.mapObjects.placemarks.map { it.geometry }.first { it.latitude != 57.6261 }
        map.tap(other)
        Screens.run(2000)
        assertShows(activity, "Филиал на Ленинградском")
        clickText(activity, "Маршрут")
        val route = Screens.nextStarted()!!
        assertEquals("ru.yandex.yandexmaps", route.`package`)
        assertTrue(route.dataString!!.contains("rtext=~${other.latitude},${other.longitude}"))
    }

    @Test
    fun regulatoryDocumentsOpen() {
        val activity = host { NavHost(rememberNavController(), startDestination = RegulatoryDocsRoute) { RegulatoryDocsScreen() } }
        waitFor(activity, "Документы клиники")
        assertShows(activity, "Политика обработки персональных данных")
        clickText(activity, "Пользовательское соглашение")
        val open = Screens.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertTrue(open.dataString!!.endsWith("user-agreement"))
    }
}
