package ru.jalnezo.mercurymed

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.server.ClinicServer
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages.ProblemDialogViewModel
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionViewModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel

/** Issue 13: FAQ, the patient's problems (feedback) and the clinic's promotions. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaqProblemsPromotionsTest {
    companion object {
        // Started before each test's application, whose start fetches the clinic's data.
        private lateinit var server: ClinicServer
        @BeforeClass @JvmStatic fun startServer() { server = Screens.server() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    private fun faq(): MainActivity {
        val main = SignedIn.start(server)
        main.onUserInteraction()
        SignedIn.click(main, "Вопросы и обращения")
        SignedIn.waitFor { showsText(main, "Оплата") }
        return main
    }

    private fun enabled(main: MainActivity, text: String) = clickableWith(main, text).config.getOrNull(SemanticsProperties.Disabled) == null

    /** The promotions strip of the main page: its tiles are the clickable boxes of a row with no text. */
    private fun promotionTiles(main: MainActivity): List<SemanticsNode> =
        SignedIn.nodes(main).first { row -> row.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange) != null &&
            row.children.isNotEmpty() && row.children.all { it.config.getOrNull(SemanticsActions.OnClick) != null && !hasText(it) } }.children

    private fun hasText(n: SemanticsNode): Boolean = n.config.getOrNull(SemanticsProperties.Text) != null || n.children.any(::hasText)

    /** MainActivity signed in, once the main page's promotions have loaded. */
    private fun mainWithPromotions(): MainActivity {
        val main = SignedIn.start(server)
        val promotions = ViewModelProvider(main)[PromotionViewModel::class.java]
        SignedIn.waitFor { promotions.promotions.value.any { it.id >= 0 } }
        Screens.run(1000)
        return main
    }

    private fun open(main: MainActivity, tile: SemanticsNode) {
        main.onUserInteraction()
        tile.config[SemanticsActions.OnClick].action!!.invoke()
        Screens.run(1500)
    }

    @Test
    fun faqCategoriesAndQuestionsThenProblems() {
        val main = faq()
        assertShows(main, "Запись на приём", "Оплата")
        tapText(main, "Оплата")
        assertShows(main, "Можно ли оплатить приём онлайн?", "банковской картой после оформления записи")
        main.onUserInteraction()
        SignedIn.click(main, "Мои обращения")
        SignedIn.waitFor { showsText(main, "Создать обращение") }
        assertShows(main, "Создать обращение")
    }

    @Test
    fun addAProblemThenChatInIt() {
        val main = faq()
        main.onUserInteraction()
        SignedIn.click(main, "Мои обращения")
        SignedIn.waitFor { showsText(main, "Создать обращение") }
        tapText(main, "Создать обращение")
        tapText(main, "Выберите категорию обращения", 1000)
        tapText(main, "Работа приложения", 1000)
        // Without a topic the problem can't be sent.
        assertFalse(enabled(main, "Отправить"))
        main.onUserInteraction()
        typeInto(main, "Тема обращения", "Не открывается карта")
        main.onUserInteraction()
        typeInto(main, "Информация", "Карта филиала пустая")
        assertTrue(enabled(main, "Отправить"))
        tapText(main, "Отправить", 4000)
        // The problem's chat: the patient's message and the clinic's reply, which is marked read.
        assertShows(main, "Карта филиала пустая", "зарегистрировано")
        val chat = ViewModelProvider(main)[ProblemDialogViewModel::class.java]
        assertTrue(chat.problemMessages.value.all { it.readed })
        main.onUserInteraction()
        typeInto(main, "Введите текст сообщения", "Ещё подробности")
        // The send button follows the message field.
        val send = SignedIn.nodes(main).dropWhile { it.config.getOrNull(SemanticsProperties.EditableText)?.text != "Ещё подробности" }
            .drop(1).first { it.config.getOrNull(SemanticsActions.OnClick) != null && !hasText(it) }
        main.onUserInteraction()
        send.config[SemanticsActions.OnClick].action!!.invoke()
        Screens.run(3000)
        assertEquals("Ещё подробности", chat.problemMessages.value.last().message)
        assertShows(main, "Ещё подробности")
        // Back on the list, the problem shows with its state.
        main.onUserInteraction()
        main.onBackPressedDispatcher.onBackPressed()
        Screens.run(3000)
        assertShows(main, "Не открывается карта", "В работе")
    }

    @Test
    fun aPromotionFromTheMainPageOpens() {
        val main = mainWithPromotions()
        open(main, promotionTiles(main)[0])
        assertShows(main, "Скидка 10% на УЗИ брюшной полости")
        main.onUserInteraction()
        main.onBackPressedDispatcher.onBackPressed()
        Screens.run(2000)
        assertEquals(1, server.stats()["onShowPromotion:1"])
    }
}
