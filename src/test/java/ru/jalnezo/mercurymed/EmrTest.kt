package ru.jalnezo.mercurymed

import android.content.Intent
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ClinicServer
import org.robolectric.Shadows.shadowOf
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel

/** The medical documents (EMR) of the signed-in patient. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class EmrTest {
    companion object {
        // Started before each test's application, whose start fetches the clinic's data.
        private lateinit var server: ClinicServer
        @BeforeClass @JvmStatic fun startServer() { server = Screens.server() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    @org.junit.After fun stop() = SignedIn.stop(null)

    /** MainActivity signed in, on "Медицинская карта" from the menu. */
    private fun emr(): MainActivity {
        ru.jalnezo.simedpatientcommon.pinlock.PinLockManager.getInstance(androidx.test.core.app.ApplicationProvider.getApplicationContext()).timeout = 600_000
        val main = SignedIn.start(server)
        SignedIn.menu(main, "Медицинская карта")
        SignedIn.waitFor { showsText(main, "Запросить выписку") }
        return main
    }

    /** Opens the УЗИ visit and requests its extract; the action completes and the document shows. */
    private fun extract(main: MainActivity) {
        tap(main, "Смирнова")
        assertShows(main, "Посещение от")
        tap(main, "Запросить выписку")
        var n = 0
        while (!showsText(main, "Обновить выписку") && n++ < 30) Screens.run(1000)
    }

    @Test
    fun documentsListedByVisit() {
        val main = emr()
        assertShows(main, "Медицинские документы")
        assertShows(main, "Иванова", "Смирнова", "Центральный филиал")
        assertEquals(2, SignedIn.nodes(main).count { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)?.any { t -> t.text == "Запросить выписку" } == true })
    }

    @Test
    fun searchFindsVisitsAndSaysWhenNone() {
        val main = emr()
        // The search icon: the first clickable after the page's header.
        tap(main, SignedIn.nodes(main).dropWhile { !showsIn(it, "Медицинские документы") }
            .first { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.OnClick) != null })
        typeInto(main, "Поиск", "УЗИ")
        Screens.run(1000)
        assertTrue(showsText(main, "Смирнова") && !showsText(main, "Иванова"))
        typeInto(main, "УЗИ", "Хирургия")
        Screens.run(1000)
        assertShows(main, "Записи не найдены")
    }

    @Test
    fun visitPageRequestsThenRefreshesItsExtract() {
        val main = emr()
        extract(main)
        assertShows(main, "Обновить выписку")
        assertShows(main, "Протокол УЗИ")
        // a refresh asks for the extract again: the clinic's new copy (new hash) replaces the stored document
        val emr = ViewModelProvider(main)[ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel::class.java]
        fun doc() = emr.emrRecords.value?.flatMap { it.medicalData.orEmpty() }?.singleOrNull()?.documentGUID
        val first = doc()!!
        Thread.sleep(1000) // the clinic dates its copy to the second: one asked for a second later differs
        tap(main, "Обновить выписку")
        assertTrue(SignedIn.waitFor(30_000) { doc().let { it != null && it != first } && showsText(main, "Обновить выписку") })
        assertShows(main, "Протокол УЗИ")
    }

    @Test
    fun documentOpens() {
        val main = emr()
        extract(main)
        tap(main, "Протокол УЗИ", 4000)
        val docs = ViewModelProvider(main)[DocumentViewModel::class.java]
        assertNotNull(docs.file.value)
        assertEquals("%PDF", docs.file.value!!.readBytes().take(4).toByteArray().decodeToString())
        // the viewer's save button: a copy in Downloads, then the file offered to a PDF app through the FileProvider
        tap(main, saveButton(main))
        val chooser = Screens.nextStarted(20_000)
        assertEquals(Intent.ACTION_CHOOSER, chooser?.action)
        val view = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(main.packageName + ".fileprovider", view.data!!.authority)
        assertEquals("application/pdf", view.type)
        assertTrue(SignedIn.waitFor { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "Файл сохранён в папку \"Загрузки\"" })
    }

    /** The document page's save button: the last clickable before the page's content (its pages, or why none shows). */
    private fun saveButton(main: MainActivity) = SignedIn.nodes(main).let { all ->
        all.take(all.indexOfFirst { showsIn(it, "Не удалось открыть документ") ||
            it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription)?.any { d -> d.startsWith("Страница") } == true })
            .last { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.OnClick) != null }
    }
}
