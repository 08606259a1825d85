/*
 * Exercises MainActivity's questionnaire and tax-certificate screens against a stub clinic server;
 * each test starts from a freshly registered, unlocked patient made by SignedIn.start, and stop
 * runs after each. Questionnaires are filled outside the WebView: the form page is fetched and
 * posted over HTTP, then the JavaScript bridge's onComplete is called as the page's submit
 * listener would. The tax pages are reached through the drawer menu, and tests that need the
 * payer's document first save a passport through SignedIn.passport.
 */
package ru.jalnezo.mercurymed

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.questionnaires.JsInterface
import ru.jalnezo.simedpatientcommon.questionnaires.QuestionaryActivity
import stubs.server.ClinicServer
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.time.LocalDate

/** Questionnaires (list, filling in QuestionaryActivity, results) and tax certificates. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
class TaxQuestionnairesTest {
    private lateinit var server: ClinicServer
    private lateinit var a: MainActivity

    @Before
    fun start() {
        server = Screens.server()
        // Set before SignedIn.start, so the timeout is already in place when registration sets the
        // PIN and MainActivity is unlocked.
        ru.jalnezo.simedpatientcommon.pinlock.PinLockManager.getInstance(androidx.test.core.app.ApplicationProvider.getApplicationContext()).timeout = 600_000
        a = SignedIn.start(server)
    }

    @After
    fun stop() = SignedIn.stop(server)

    private fun openQuestionnaires() {
        SignedIn.menu(a, "Анкеты")
        shows(a, "Анкета здоровья")
    }

    /** Does what the form page does in a browser: fetches it, posts its answers, then its submit listener calls the bridge. */
    private fun fillInQuestionaryActivity(answer: String) {
        tap(a, "Пройти опрос")
        val intent = Screens.nextStarted()!!
        assertEquals(QuestionaryActivity::class.java.name, intent.component!!.className)
        val form = Robolectric.buildActivity(QuestionaryActivity::class.java, intent).setup()
        val web = form.get().findViewById<WebView>(R.id.wv_browser)
        val url = shadowOf(web).lastLoadedUrl
        val page = (URI(url).toURL().openConnection() as HttpURLConnection).inputStream.readBytes().decodeToString()
        // Hidden fields keep their own values, e.g. type="hidden" name="id" value="7" gives the
        // pair id to 7.
        val hidden = Regex("type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").findAll(page).map { it.groupValues[1] to it.groupValues[2] }
        // Every visible input gets the same answer, which is why the results page is later
        // searched for that text.
        val inputs = Regex("<input name=\"([^\"]+)\"").findAll(page).map { it.groupValues[1] to answer }
        // Keys and values are URL-encoded as UTF-8, so Cyrillic answers survive the post.
        val body = (hidden + inputs).joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }
        // The form's action may be relative, so it is resolved against the page's URL to get the
        // post target.
        val action = URI(url).resolve(Regex("action=\"([^\"]+)\"").find(page)!!.groupValues[1]).toURL()
        (action.openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            outputStream.use { it.write(body.toByteArray()) }
            assertEquals(200, responseCode)
        }
        (shadowOf(web).getJavascriptInterface("Android") as JsInterface).onComplete()
        Thread.sleep(3000)
        Screens.run(500)
        assertTrue(form.get().isFinishing)
        // Pausing and resuming MainActivity mimics its return to the foreground after the form
        // closes, which is when the list is expected to show Просмотреть.
        SignedIn.controller!!.pause().resume()
        Screens.run(3000)
    }

    @Test
    fun questionnaireListShowsTheFormsToFill() {
        openQuestionnaires()
        assertTrue(showsText(a, "Оценка качества обслуживания"))
        assertFalse(showsText(a, "Просмотреть"))
    }

    @Test
    fun filledQuestionnaireResultsAreShown() {
        openQuestionnaires()
        fillInQuestionaryActivity("пенициллин")
        shows(a, "Просмотреть")
        tap(a, "Просмотреть")
        Screens.run(3000)
        val views = mutableListOf<WebView>()
        // Walks the view tree of every window, dialogs included, because the results WebView need
        // not sit in the activity's content.
        fun find(v: View) { if (v is WebView) views += v; if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i)) }
        Screens.windows().forEach(::find)
        // Results are loaded with loadDataWithBaseURL, so the HTML passed there must contain the
        // typed answer.
        assertTrue(views.any { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("пенициллин") == true })
    }

    private fun openRequestPage() {
        SignedIn.menu(a, "Справки для налоговой")
        shows(a, "Оформить справку")
        tap(a, "Оформить справку")
        shows(a, "Оформление справки для ФНС")
    }

    private fun requestFor(year: Int) {
        // The year picker starts on the current year; tapping it opens the choices, then the
        // wanted year is tapped.
        tap(a, LocalDate.now().year.toString())
        tap(a, year.toString())
        tap(a, "Оформить")
        shows(a, "Справка об оплате медицинских услуг за $year год", 20000)
    }

    @Test
    fun taxCertificateIsRequestedForAYearAndItsDocumentDownloaded() {
        SignedIn.passport(a)
        openRequestPage()
        // Seven days back means that in the first week of January, e.g. on January 3, the previous
        // year is requested.
        val year = LocalDate.now().minusDays(7).year
        requestFor(year)
        tap(a, "Справка об оплате медицинских услуг за $year год")
        Screens.run(3000)
        val file = ViewModelProvider(a)[DocumentViewModel::class.java].file.value
        // A PDF file starts with the bytes %PDF, so the first four bytes show that a real document
        // was downloaded.
        assertEquals("%PDF", file!!.readBytes().take(4).toByteArray().decodeToString())
    }

    @Test
    fun taxCertificateForAPayerWhoIsNotRegistered() {
        SignedIn.passport(a)
        openRequestPage()
        // the payer's field (the first showing the patient)
        tap(a, SignedIn.nodes(a).first { onScreen(it) && showsIn(it, "${SignedIn.SURNAME} ${SignedIn.NAME} ${SignedIn.PATRONYMIC}") })
        tap(a, "Добавить налогоплательщика")
        shows(a, "Налогоплательщик")
        // zip pairs the first five of the form's last ten fields with these values; the remaining
        // five stay empty.
        ProfileUi.fields(a).takeLast(10).zip(listOf("Петрова", "Анна", "Сергеевна", "05061985", "500100732259")).forEach { (f, v) -> ProfileUi.type(f, v) }
        tap(a, "Подтвердить")
        shows(a, "Петрова Анна Сергеевна")
        requestFor(LocalDate.now().minusDays(7).year)
        // The added payer is still shown once the certificate has been requested.
        assertTrue(showsText(a, "Петрова Анна Сергеевна"))
    }

    @Test
    fun taxRequestWithoutThePayersDocumentShowsTheMessage() {
        // No passport is saved and no payer INN is entered, so the request is refused with the
        // validation message.
        openRequestPage()
        tap(a, "Оформить")
        shows(a, "Для оформления справки необходимо указать ИНН налогоплательщика либо сведения о его документе")
    }
}
