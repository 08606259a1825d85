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

/** FAQ, the patient's problems (feedback) and the clinic's promotions. */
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
        SignedIn.menu(main, "Вопросы и обращения")
        shows(main, "Оплата")
        return main
    }

    /** Whether the button showing [text] is enabled. */
    private fun enabled(main: MainActivity, text: String): Boolean =
        clickable(SignedIn.nodes(main).last { showsIn(it, text) }).config.getOrNull(SemanticsProperties.Disabled) == null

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

    @Test
    fun faqCategoriesAndQuestionsThenProblems() {
        val main = faq()
        assertShows(main, "Запись на приём", "Оплата")
        tap(main, "Оплата")
        assertShows(main, "Можно ли оплатить приём онлайн?", "банковской картой после оформления записи")
        tap(main, "Мои обращения")
        shows(main, "Создать обращение")
    }

    @Test
    fun addAProblemThenChatInIt() {
        val main = faq()
        tap(main, "Мои обращения")
        shows(main, "Создать обращение")
        tap(main, "Создать обращение")
        tap(main, "Выберите категорию обращения", 1000)
        tap(main, "Работа приложения", 1000)
        // Without a topic the problem can't be sent.
        assertFalse(enabled(main, "Отправить"))
        typeInto(main, "Тема обращения", "Не открывается карта")
        typeInto(main, "Информация", "Карта филиала пустая")
        assertTrue(enabled(main, "Отправить"))
        tap(main, "Отправить", 4000)
        // The problem's chat: the patient's message and the clinic's reply, which is marked read.
        assertShows(main, "Карта филиала пустая", "зарегистрировано")
        val chat = ViewModelProvider(main)[ProblemDialogViewModel::class.java]
        assertTrue(chat.problemMessages.value.all { it.readed })
        typeInto(main, "Введите текст сообщения", "Ещё подробности")
        // The send button follows the message field.
        val send = SignedIn.nodes(main).dropWhile { it.config.getOrNull(SemanticsProperties.EditableText)?.text != "Ещё подробности" }
            .drop(1).first { it.config.getOrNull(SemanticsActions.OnClick) != null && !hasText(it) }
        tap(main, send, 3000)
        assertEquals("Ещё подробности", chat.problemMessages.value.last().message)
        assertShows(main, "Ещё подробности")
        // Back on the list, the problem shows with its state.
        main.onUserInteraction()
        main.onBackPressedDispatcher.onBackPressed()
        shows(main, "В работе")
        assertShows(main, "Не открывается карта")
    }

    @Test
    fun anImageIsSentInAProblemsChatOpenedFromTheList() {
        val main = faq()
        // a problem the patient made earlier, opened from the list
        kotlinx.coroutines.runBlocking { ru.jalnezo.simedpatientcommon.core.api.ApiClient.getService(main).createFeedbackProblem(
            ru.jalnezo.simedpatientcommon.core.api.requests.CreateProblemRequest(1, SignedIn.barcode, SignedIn.phone, 1, "Сыпь после приёма")) }
        tap(main, "Мои обращения")
        shows(main, "Сыпь после приёма")
        tap(main, "Сыпь после приёма", 3000)
        // "+" before the message field opens the picker, which answers with a picture
        val field = SignedIn.nodes(main).indexOfFirst { it.config.getOrNull(SemanticsProperties.EditableText) != null }
        tap(main, SignedIn.nodes(main).take(field).last { it.config.getOrNull(SemanticsActions.OnClick) != null }, 500)
        val png = java.io.File(main.cacheDir, "photo.png")
        png.outputStream().use { android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        org.robolectric.Shadows.shadowOf(main).receiveResult(org.robolectric.Shadows.shadowOf(main).nextStartedActivityForResult.intent,
            android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(png)))
        shows(main, "Прикреплено изображение")
        // the send button follows the field and its "Отменить"
        tap(main, SignedIn.nodes(main).drop(field + 1).first { it.config.getOrNull(SemanticsActions.OnClick) != null && !hasText(it) }, 250)
        val chat = ViewModelProvider(main)[ProblemDialogViewModel::class.java]
        assertTrue(SignedIn.waitFor { chat.problemMessages.value.lastOrNull()?.contentType == ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageContentType.Image })
        assertEquals(8, chat.getImage(SignedIn.patientId, chat.problemMessages.value.last().messageId)!!.width)
    }

    @Test
    fun aPromotionFromTheMainPageOpens() {
        val main = mainWithPromotions()
        tap(main, promotionTiles(main)[0])
        assertShows(main, "Скидка 10% на УЗИ брюшной полости")
        main.onUserInteraction()
        main.onBackPressedDispatcher.onBackPressed()
        SignedIn.waitFor { server.stats()["onShowPromotion:1"] != null }
        assertEquals(1, server.stats()["onShowPromotion:1"])
    }

    /** A tap at [x] (a fraction of the width) across the middle of the screen. */
    private fun touch(main: MainActivity, x: Float) = main.window.decorView.let { touch(main, it.width * x, it.height * 0.4f) }

    @Test
    fun aPromotionsRecordStartsTheWizardWithItsDoctor() {
        val main = mainWithPromotions()
        tap(main, promotionTiles(main)[1])
        // taps on the right third turn the story's pages; on the last page a tap offers the record
        touch(main, 0.9f)
        assertTrue(showsText(main, "Как записаться") && !showsText(main, "Что входит"))
        touch(main, 0.9f)
        tap(main, "Записаться")
        shows(main, "Выберите пациента")
        tap(main, "${SignedIn.SURNAME} ${SignedIn.NAME} ${SignedIn.PATRONYMIC}")
        // the promotion's doctor (a therapist) comes preset: the wizard skips the category and speciality and opens on its doctors
        assertTrue(SignedIn.waitFor { showsText(main, "Иванова Анна Сергеевна") })
        assertShows(main, "1. Выбор врача", "Терапия")
        assertFalse(showsText(main, "Выбор категории приема"))
    }

    @Test
    fun aMultipageStoryTurnsByItsTimerAndBackByATap() {
        val main = mainWithPromotions()
        tap(main, promotionTiles(main)[1])
        assertShows(main, "Что входит")
        // each page runs its 5 s timer; the last one (it has no image) then offers the record
        assertTrue(SignedIn.waitFor(150_000) { main.onUserInteraction(); showsText(main, "Как записаться") })
        assertTrue(SignedIn.waitFor(150_000) { main.onUserInteraction(); showsText(main, "Записаться") })
        // a tap on the left third turns back
        touch(main, 0.1f)
        assertTrue(showsText(main, "Что входит") && !showsText(main, "Как записаться"))
    }
}
