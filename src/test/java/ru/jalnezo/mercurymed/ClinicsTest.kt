package ru.jalnezo.mercurymed

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.mapview.MapView
import org.junit.AfterClass
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionViewModel
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.ClinicServer

/**
 * Issue 6: the branch and its map, the client card, regulatory documents, doctors, calls — from MainActivity's menu.
 * The app has no fixed branch (res branch_identificator = 0): "Филиалы" opens the list of the clinic's branches.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
class ClinicsTest {
    companion object {
        // Started before each test's application, whose start fetches the clinic's data.
        private lateinit var server: ClinicServer
        @BeforeClass @JvmStatic fun startServer() { server = Screens.server() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    /** Signed in, then [item] of the drawer, once [shows] is on screen. */
    private fun open(item: String, shows: String): MainActivity {
        val main = SignedIn.start(server)
        main.onUserInteraction()
        SignedIn.click(main, item)
        SignedIn.waitFor { showsText(main, shows) }
        assertShows(main, shows)
        return main
    }

    /** "Филиалы", the list of branches, then the first branch's page. */
    private fun branchPage(): MainActivity {
        val main = open("Филиалы", "Филиал на Ленинградском")
        tap(main, "Центральный филиал")
        SignedIn.waitFor { showsText(main, "center@mercurymed.example") }
        return main
    }

    /** The branch's page, then its doctors (the list ends with the call panel). */
    private fun branchDoctors(): MainActivity {
        val main = branchPage()
        tapText(main, "Врачи")
        SignedIn.waitFor { showsText(main, "Позвонить") }
        return main
    }

    private fun mapViews(v: View): List<MapView> =
        if (v is MapView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { mapViews(v.getChildAt(it)) } else emptyList()

    private fun pickPatient(main: MainActivity) {
        SignedIn.waitFor { showsText(main, "Выберите пациента") }
        main.onUserInteraction()
        SignedIn.click(main, "${SignedIn.SURNAME} ${SignedIn.NAME} ${SignedIn.PATRONYMIC}")
        Screens.run(3000)
    }

    @Test
    fun branchPageAndMapRouteToABranch() {
        val main = branchPage()
        assertShows(main, "Центральный филиал", "ул. Свободы, д. 10", "Пн-Пт 08:00-20:00", "center@mercurymed.example", "Врачи", "Услуги")
        // A tap on the branch page's map opens the full map centred on that branch.
        main.onUserInteraction()
        mapViews(main.window.decorView).single().map.tap(Point(57.6261, 39.8845))
        Screens.run(2000)
        val map = mapViews(main.window.decorView).single().map
        // The placemarks of both branches (the page places them twice, one over the other: nothing a user sees).
        assertEquals(setOf(57.6261, 57.6679), map.mapObjects.placemarks.map { it.geometry.latitude }.toSet())
        val other = map.mapObjects.placemarks.map { it.geometry }.first { it.latitude != 57.6261 }
        main.onUserInteraction()
        map.tap(other)
        Screens.run(2000)
        assertShows(main, "Филиал на Ленинградском")
        tapText(main, "Маршрут")
        val route = Screens.nextStarted()!!
        assertEquals("ru.yandex.yandexmaps", route.`package`)
        assertTrue(route.dataString!!.contains("rtext=~${other.latitude},${other.longitude}"))
    }

    @Test
    fun clientCardWithBonusesAboutToExpire() {
        val main = open("Карта клиента", "Бонусная карта")
        SignedIn.waitFor { showsText(main, "Подробнее") }
        assertShows(main, "Скидка:", "5.0%", "Накоплено бонусов:", "300", "100 бонусов сгорят")
        // "Подробнее" is a link inside the text: the sheet of the bonuses about to expire opens.
        main.onUserInteraction()
        SignedIn.click(main, Screens.texts(main).first { it.startsWith("100 бонусов сгорят") && it.endsWith("Подробнее") })
        SignedIn.waitFor { showsText(main, "Бонусы с ограниченным сроком") }
        assertShows(main, "Бонусы с ограниченным сроком")
    }

    @Test
    fun regulatoryDocumentsOpen() {
        val main = open("Нормативные документы", "Документы клиники")
        assertShows(main, "Политика обработки персональных данных")
        tapText(main, "Пользовательское соглашение")
        val open = Screens.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertTrue(open.dataString!!.endsWith("user-agreement"))
    }

    @Test
    fun branchDoctorsBySpecialityThenADoctorAndRecord() {
        // The clinic lists only senior doctors: the speciality of the branch's ultrasound doctor then finds nobody.
        server.option("ShowOnlySeniorMedical", "true")
        try {
            val main = branchDoctors()
            assertShows(main, "Иванова Анна Сергеевна", "Кузнецов Дмитрий Алексеевич")
            assertFalse(showsText(main, "Смирнова"))
            tapText(main, "Выберите специальность", 1000)
            tapText(main, "Врач УЗИ")
            assertShows(main, "Врачи не найдены")
            tapText(main, "Врач УЗИ", 1000)
            tapText(main, "Кардиолог")
            assertFalse(showsText(main, "Иванова Анна"))
            tapText(main, "Кузнецов Дмитрий Алексеевич")
            SignedIn.waitFor { showsText(main, "Ближайшая запись на") }
            assertShows(main, "Кандидат медицинских наук, стаж работы 20 лет", "Ближайшая запись на")
            tapText(main, "Записаться на приём")
            pickPatient(main)
            assertShows(main, "Кузнецов Дмитрий Алексеевич")
        } finally {
            server.option("ShowOnlySeniorMedical", "false")
        }
    }

    @Test
    fun branchPageRecordStartsTheWizardAtThatBranch() {
        val main = branchPage()
        tapText(main, "Записаться к врачу")
        pickPatient(main)
        assertTrue(waitShown(main, "Приём врача в клинике"))
        tap(main, "К врачу")
        // the branch comes preset: chosen in the wizard, which offers only its doctors' specialities (no other branch's Педиатр);
        // the list opens once the specialities have loaded again for the chosen branch
        val doctors = ViewModelProvider(main)[DoctorSelectionViewModel::class.java]
        assertTrue(SignedIn.waitFor { showsText(main, "Центральный филиал") && !doctors.isDoctorsLoading.value })
        tap(main, "Терапевт")
        assertShows(main, "Кардиолог", "Центральный филиал")
        assertFalse(showsText(main, "Педиатр"))
    }

    @Test
    fun callABranch() {
        val main = branchDoctors()
        tapText(main, "Позвонить")
        val dial = Screens.nextStarted()!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+7 (4852) 00-00-01", Uri.decode(dial.dataString))
    }
}

