package ru.jalnezo.mercurymed

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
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
 * The branch and its map, the client card, regulatory documents, doctors, calls — from MainActivity's menu.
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

    /** Signed in, then [item] of the drawer, once [text] is on screen. */
    private fun open(item: String, text: String): MainActivity {
        val main = SignedIn.start(server)
        SignedIn.menu(main, item)
        shows(main, text)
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
        tap(main, "Врачи")
        SignedIn.waitFor { showsText(main, "Позвонить") }
        return main
    }

    private fun mapViews(v: View): List<MapView> =
        if (v is MapView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { mapViews(v.getChildAt(it)) } else emptyList()

    /** A finger's tap on the page's map, a quarter down from its top (the stand-in's view taps at its camera's target). */
    private fun touchMap(main: MainActivity) {
        val map = mapViews(main.window.decorView).single()
        val at = IntArray(2).also { map.getLocationInWindow(it) }
        touch(main, at[0] + map.width / 2f, at[1] + map.height / 4f)
    }

    private fun pickPatient(main: MainActivity) {
        shows(main, "Выберите пациента")
        tap(main, "${SignedIn.SURNAME} ${SignedIn.NAME} ${SignedIn.PATRONYMIC}", 3000)
    }

    @Test
    fun branchPageAndMapRouteToABranch() {
        val main = branchPage()
        assertShows(main, "Центральный филиал", "ул. Свободы, д. 10", "Пн-Пт 08:00-20:00", "center@mercurymed.example", "Врачи", "Услуги")
        // A touch on the branch page's map opens the full map centred on that branch, whose sheet it opens.
        touchMap(main)
        shows(main, "Маршрут")
        // A touch on the full map lands on its centre, the branch's placemark: the sheet stays on that branch.
        touchMap(main)
        assertShows(main, "Центральный филиал", "ул. Свободы, д. 10")
        tap(main, "Маршрут")
        val route = Screens.nextStarted()!!
        assertEquals("ru.yandex.yandexmaps", route.`package`)
        assertTrue(route.dataString!!.contains("rtext=~57.6261,39.8845"))
    }

    @Test
    fun clientCardWithBonusesAboutToExpire() {
        val main = open("Карта клиента", "Бонусная карта")
        SignedIn.waitFor { showsText(main, "Подробнее") }
        assertShows(main, "Скидка:", "5.0%", "Накоплено бонусов:", "300", "100 бонусов сгорят")
        // "Подробнее" is a link inside the text: the sheet of the bonuses about to expire opens.
        tap(main, Screens.texts(main).first { it.startsWith("100 бонусов сгорят") && it.endsWith("Подробнее") })
        SignedIn.waitFor { showsText(main, "Бонусы с ограниченным сроком") }
        assertShows(main, "Бонусы с ограниченным сроком")
    }

    @Test
    fun regulatoryDocumentsOpen() {
        val main = open("Нормативные документы", "Документы клиники")
        assertShows(main, "Политика обработки персональных данных")
        tap(main, "Пользовательское соглашение")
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
            tap(main, "Выберите специальность", 1000)
            tap(main, "Врач УЗИ")
            assertShows(main, "Врачи не найдены")
            tap(main, "Врач УЗИ", 1000)
            tap(main, "Кардиолог")
            assertFalse(showsText(main, "Иванова Анна"))
            tap(main, "Кузнецов Дмитрий Алексеевич")
            SignedIn.waitFor { showsText(main, "Ближайшая запись на") }
            assertShows(main, "Кандидат медицинских наук, стаж работы 20 лет", "Ближайшая запись на")
            tap(main, "Записаться на приём")
            pickPatient(main)
            assertShows(main, "Кузнецов Дмитрий Алексеевич")
        } finally {
            server.option("ShowOnlySeniorMedical", "false")
        }
    }

    @Test
    fun branchPageRecordStartsTheWizardAtThatBranch() {
        val main = branchPage()
        tap(main, "Записаться к врачу")
        pickPatient(main)
        shows(main, "Приём врача в клинике")
        tap(main, "К врачу")
        // the branch comes preset: chosen in the wizard, which offers only its doctors' specialities (no other branch's Педиатр);
        // the list opens once the specialities have loaded again for the chosen branch
        val doctors = ViewModelProvider(main)[DoctorSelectionViewModel::class.java]
        assertTrue(SignedIn.waitFor { showsText(main, "Центральный филиал") && !doctors.isDoctorsLoading.value })
        tap(main, "Терапевт")
        // a tap just before the chosen branch's load starts finds the field disabled: the finger taps again once it has loaded
        if (!SignedIn.waitFor(5000) { showsText(main, "Кардиолог") }) { SignedIn.waitFor { !doctors.isDoctorsLoading.value }; tap(main, "Терапевт") }
        shows(main, "Кардиолог")
        assertShows(main, "Центральный филиал")
        assertFalse(showsText(main, "Педиатр"))
    }

    @Test
    fun callABranch() {
        val main = branchDoctors()
        tap(main, "Позвонить")
        val dial = Screens.nextStarted()!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+7 (4852) 00-00-01", Uri.decode(dial.dataString))
    }
}

