package ru.jalnezo.mercurymed

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ClinicServer

/** Issue 11: tax certificates (the questionnaires' and the other tax jobs' tests are not in yet). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class TaxQuestionnairesTest {
    private lateinit var server: ClinicServer
    private lateinit var a: MainActivity

    @Before
    fun start() {
        server = Screens.server()
        a = SignedIn.start(server)
    }

    @After
    fun stop() = server.stop()

    /** Every text of every window (dialogs and sheets too). */
    private fun shown(a: Activity): List<String> = SignedIn.nodes(a).flatMap { n ->
        listOfNotNull(n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }, n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    /** Lets the app run until [text] shows (at most [ms]); true if it did. */
    private fun waitFor(text: String, ms: Long = 15000): Boolean {
        val until = System.currentTimeMillis() + ms
        while (shown(a).none { text in it } && System.currentTimeMillis() < until) Screens.run(500)
        return shown(a).any { text in it }
    }

    private fun click(text: String) {
        SignedIn.click(a, text)
        Screens.run(700)
    }

    @Test
    fun taxRequestWithoutThePayersDocumentShowsTheMessage() {
        click("Справки для налоговой")
        assertTrue(shown(a).toString(), waitFor("Оформить справку"))
        click("Оформить справку")
        assertTrue(waitFor("Оформление справки для ФНС"))
        click("Оформить")
        assertTrue(waitFor("Для оформления справки необходимо указать ИНН налогоплательщика либо сведения о его документе"))
    }
}
