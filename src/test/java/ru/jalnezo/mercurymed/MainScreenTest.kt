/*
 * Robolectric UI tests of the signed-in main page, its links, drawer, bottom bar, back handling, a
 * notification's start extras and search. Each test opens MainActivity through SignedIn, either
 * start(server) or register, book and open. It then polls the shown texts with SignedIn.waitFor
 * and Screens.texts before it taps or asserts. One ClinicServer serves every test in the class.
 * The back helper presses back and then runs the clock, so each check reads the page that back led
 * to.
 */
package ru.jalnezo.mercurymed

import android.os.Bundle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.jalnezo.simedpatientcommon.start.StartActivity
import stubs.server.ClinicServer

/** The main page after login and PIN, the drawer and bottom bar, back, and a notification's tap. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    companion object {
        // up before Robolectric creates the application, whose start fetches from it at once
        private lateinit var server: ClinicServer
        /**
         * Runs once for the class, before Robolectric creates any test's application, so the
         * fetches at the application's start find the server up.
         */
        @BeforeClass @JvmStatic fun startServer() { server = Screens.server() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    /**
     * Only for a MainActivity, since the cast throws for any other activity. The 1500 ms run lets
     * the back navigation finish before the caller reads the texts.
     */
    private fun back(a: android.app.Activity) { (a as MainActivity).onBackPressedDispatcher.onBackPressed(); Screens.run(1500) }

    @Test
    fun mainPageAfterLoginAndPinShowsThePatientsHome() {
        val main = SignedIn.start(server)
        // All three texts come from the server's data, so the asserts below run only on a fully
        // loaded home page, not on its first frame.
        SignedIn.waitFor { Screens.texts(main).let { "Центральный филиал" in it && "Моя скидка" in it && "Справка для налоговой" in it } }
        val t = Screens.texts(main)
        for (s in listOf("Справка для налоговой", "Записаться", "К врачу", "Предстоящие посещения", "Врачи", "Услуги", "Центральный филиал"))
            // The message carries the whole text list, so a failure shows what the page held
            // instead.
            assertTrue("'$s' in $t", s in t)
        assertTrue("Иван Иванов" in t)
        assertTrue("Моя скидка" in t)
        // the client card leads to its page, the branch pager to its branch on the map
        tap(main, "Иван Иванов")
        shows(main, "Бонусная карта")
        back(main)
        tap(main, "Центральный филиал")
        shows(main, "Маршрут")
    }

    @Test
    fun aNextReceptionOpensItsSheetThenItsRecord() {
        SignedIn.register(server)
        // The booking is made before the app opens, so the home page's upcoming visits already
        // hold this reception when it first shows.
        SignedIn.book(11, 1, 101, 1800.0)
        val main = SignedIn.open()
        shows(main, "Терапевт Иванова А. С.")
        tap(main, "Терапевт Иванова А. С.")
        shows(main, "Подробнее")
        tap(main, "Подробнее")
        shows(main, "Запись на приём")
    }

    @Test
    fun drawerAndBottomBarOpenEachPageBackReturnsAndDoubleBackExits() {
        val main = SignedIn.start(server)
        // Each pair is a page's label and a text only that page shows. "Записаться" marks the main
        // page, so a page counts as open once its text shows and "Записаться" is gone.
        for ((label, shown) in listOf("Филиалы" to "Часы работы:", "Карта клиента" to "Бонусная карта", "Мои записи" to "Мои посещения",
                "Профиль" to "Мой профиль", "Нормативные документы" to "Пользовательское соглашение", "Записи" to "Мои посещения")) {
            // "Записи" is the bottom bar's, the others the drawer's
            if (label == "Записи") tap(main, label) else SignedIn.menu(main, label)
            // The wait's result is ignored. The assert on the next lines checks the same condition
            // and prints the page's texts when it fails.
            SignedIn.waitFor(5000) { shown in Screens.texts(main) && "Записаться" !in Screens.texts(main) }
            val page = Screens.texts(main)
            assertTrue("$label opened: $page", shown in page && "Записаться" !in page)
            back(main)
            SignedIn.waitFor(5000) { "Записаться" in Screens.texts(main) }
            assertTrue("back from $label", "Записаться" in Screens.texts(main))
        }
        // Back on the main page, the first back must leave the activity running. Only the second
        // back, right after it, finishes it.
        back(main)
        assertFalse(main.isFinishing)
        back(main)
        assertTrue(main.isFinishing)
    }

    @Test
    fun notificationTapOpensItsPage() {
        // The target type and id go in as StartActivity's extras, as a notification's tap would
        // pass them.
        val extras = Bundle().apply { putInt(StartActivity.ARG_TARGET_TYPE, 100); putString(StartActivity.ARG_TARGET_ID, "-1") }
        val main = SignedIn.start(server, extras)
        // The wait ends on either text, so the asserts below always run and report which page came
        // up.
        SignedIn.waitFor(5000) { "Нет уведомлений" in Screens.texts(main) || "Добро пожаловать!" in Screens.texts(main) }
        val t = Screens.texts(main)
        assertTrue("Добро пожаловать!" in t)
        assertFalse("Записаться" in t)
    }

    @Test
    fun aBannerLeadsToItsPage() {
        val main = SignedIn.start(server)
        SignedIn.waitFor { "Заказать" in Screens.texts(main) }
        tap(main, "Заказать")
        assertTrue(Screens.texts(main).toString(), SignedIn.waitFor(5000) { "Оформить справку" in Screens.texts(main) && "Записаться" !in Screens.texts(main) })
    }

    @Test
    fun aBannerClosedAndNotToBeShownAgainGoes() {
        val main = SignedIn.start(server)
        SignedIn.waitFor { "Заказать" in Screens.texts(main) }
        // the close button beside the banner's title
        val nodes = SignedIn.nodes(main)
        // The close button is the first clickable node found after the banner's title in semantics
        // order.
        tap(main, nodes.drop(nodes.indexOfFirst { showsIn(it, "Справка для налоговой") }).first { it.config.getOrNull(SemanticsActions.OnClick) != null })
        shows(main, "Показывать в дальнейшем данную информацию?")
        tap(main, "НЕТ")
        assertTrue(Screens.texts(main).toString(), SignedIn.waitFor(5000) { "Заказать" !in Screens.texts(main) })
    }

    @Test
    fun searchShowsTheMatchesAndAResultOpensItsPage() {
        val main = SignedIn.start(server)
        typeInto(main, "Поиск врача или услуги", "Щщщ")
        shows(main, "По Вашему запросу ничего не найдено")
        // The field is named by the text it now shows, which is the query typed before.
        typeInto(main, "Щщщ", "Терап")
        shows(main, "Иванова Анна Сергеевна")
        assertShows(main, "Специальности")
        tap(main, "Иванова Анна Сергеевна")
        shows(main, "стаж работы 15 лет")
    }
}
