/*
 * Robolectric tests of the patient's records: the list and its tabs, a record's page, cancelling,
 * paying and signing its documents, questionnaires, the online reception, and the visit review.
 * Each test either signs in to the stub server's ready data with SignedIn.start, or registers,
 * books a visit with SignedIn.book and then opens the app. records() opens the list, and pay()
 * takes a shown record through document signing to the payment page. Bank success is simulated by
 * marking the order paid on the server and sending the app's completion broadcast.
 */
package ru.jalnezo.mercurymed

import android.app.Activity
import android.content.pm.PackageInfo
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.questionnaires.QuestionaryActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.OrderPaymentActivity
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateOrderRequest
import ru.jalnezo.simedpatientcommon.start.StartActivity

/** The patient's records — the list and its tabs, a record's page, cancel, pay, questionnaires and documents,
 *  the online reception, the review. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordsTest {
    /**
     * JUnit creates a new instance for each test, so each test starts its own server.
     */
    private val server = Screens.server()

    @After
    fun stop() {
        // The condition is never true, so this always runs the app for the full 3000 ms before the
        // server stops.
        SignedIn.waitFor(3000) { false } // requests still under way finish before the next test's app starts
        server.stop()
    }

    /** "Оплатить" on the shown record: the order's documents signed with the SMS code; returns the payment page's intent. */
    private fun pay(main: Activity): Intent {
        tap(main, "Оплатить", 3000)
        shows(main, "Подписать")
        tap(main, "Подписать", 3000)
        shows(main, "Укажите код из смс-сообщения")
        // The code field is the last node on screen that accepts text; the code read from the
        // server for the phone is typed there.
        SignedIn.nodes(main).last { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!
            .invoke(AnnotatedString(server.lastCode(SignedIn.phone)!!))
        Screens.run(3000)
        val started = Screens.nextStarted()
        // Signing must end with OrderPaymentActivity started; its intent is returned for the
        // caller to check and reuse.
        assertEquals(OrderPaymentActivity::class.java.name, started?.component?.className)
        return started!!
    }

    private fun records(main: Activity) {
        SignedIn.menu(main, "Мои записи")
        // "История (" matches whatever count follows, so this only waits for the list to load.
        shows(main, "История (")
    }

    /**
     * Each use asks ApiClient for the service again, with the application context.
     */
    private val api get() = ApiClient.getService(ApplicationProvider.getApplicationContext())

    @Test
    fun listShowsTabsAndANotificationOpensItsRecordsTab() {
        SignedIn.register(server)
        // book returns the visit's guid, the time shown for it, and its day; only the guid is used
        // here.
        val (guid, time, _) = SignedIn.book(11, 1, 101, 1800.0)
        // The app opens with a target type and id in its start bundle, the way a notification
        // opens it, and lands on the records tab.
        val main = SignedIn.open(Bundle().apply { putInt(StartActivity.ARG_TARGET_TYPE, 1); putString(StartActivity.ARG_TARGET_ID, guid) })
        shows(main, "Предстоящие (1)")
        // The history count comes from the server's ready data; the name is the booked patient's.
        assertShows(main, "История (2)", "Ждут подтверждения (0)", time, "Иванова Анна Сергеевна")
        tap(main, "История (2)")
        // Tapping the year text opens the history entries under it.
        tap(main, " год")
        assertShows(main, "Протокол УЗИ", "Осмотр терапевта", "оплачено")
    }

    @Test
    fun recordPageShowsTheVisit() {
        val main = SignedIn.start(server)
        records(main)
        tap(main, "Протокол УЗИ")
        shows(main, "Запись на приём")
        assertShows(main, "Центральный филиал", "Итого: 2200.00 ₽", "оплачено", "Счёт №", "УЗИ брюшной полости", "Анкета здоровья", "Показать выписку")
    }

    @Test
    fun cancelFreesTheCell() {
        SignedIn.register(server)
        val (_, time, day) = SignedIn.book(11, 1, 101, 1800.0)
        // Booking takes the cell, and after cancelling the test waits until the server frees it.
        assertFalse(SignedIn.cellFree(11, day, time))
        val main = SignedIn.open()
        records(main)
        tap(main, "Предстоящие (1)")
        tap(main, time)
        tap(main, "Отменить запись")
        shows(main, "Вы действительно хотите отменить запись на прием?")
        tap(main, "ДА", 3000)
        assertTrue(SignedIn.waitFor { SignedIn.cellFree(11, day, time) })
        main.onBackPressedDispatcher.onBackPressed()
        shows(main, "Предстоящие (0)")
        // The cancelled visit moves from upcoming to history, which now counts 3.
        assertShows(main, "История (3)")
    }

    @Test
    fun aWorkerWhoForbidsCancellingShowsTheDenyDialog() {
        SignedIn.register(server)
        // Unlike cancelFreesTheCell, book gets 14 instead of 11 as its first argument, and
        // cancelling is refused with a dialog.
        val (_, time, _) = SignedIn.book(14, 1, 101, 1800.0)
        val main = SignedIn.open()
        records(main)
        tap(main, "Предстоящие (1)")
        tap(main, time)
        tap(main, "Отменить запись")
        shows(main, "Отменить запись к этому врачу через приложение нельзя")
    }

    @Test
    fun questionnaireOfAVisitOpensItsForm() {
        val main = SignedIn.start(server)
        records(main)
        tap(main, "Протокол УЗИ")
        shows(main, "Анкета здоровья")
        tap(main, "Пройти опрос")
        val form = Screens.nextStarted()!!
        assertEquals(QuestionaryActivity::class.java.name, form.component?.className)
        // The questionnaire's URL carries the form's path and the patient's barcode, followed by
        // the record parameter.
        assertTrue(form.getStringExtra("form_url")!!.contains("/questionary/1?barcode=${SignedIn.barcode}&record="))
    }

    @Test
    fun documentsOfAPaidVisitAreSignedAndOpened() {
        SignedIn.register(server)
        val (_, time, _) = SignedIn.book(11, 1, 101, 1800.0)
        val main = SignedIn.open()
        // SignedIn.passport runs before the records are opened.
        SignedIn.passport(main)
        records(main)
        tap(main, "Предстоящие (1)")
        val started = pay(main)
        // the payment page opens the record's order, which stays unpaid till the bank's page reports it paid
        val order = server.unpaidOrders().single()
        assertTrue(started.getStringExtra(OrderPaymentActivity.ORDER_PAYMENT_URL)!!.endsWith("pay/$order"))
        assertTrue(server.markOrderPaid(order))
        // what OrderPaymentActivity broadcasts when the bank's page redirects to success (its WebView needs the device's
        // AndroidCAStore, which Robolectric lacks)
        main.sendBroadcast(Intent(OrderPaymentActivity.ORDER_PAYMENT_COMPLETE).putExtras(started.extras!!.apply { remove(OrderPaymentActivity.ORDER_PAYMENT_URL) })
            .setPackage(main.packageName))
        Screens.run(4000)
        tap(main, time)
        // the clinic signs them (the actions service hears it), and the record offers them
        shows(main, "Электронные документы", 60_000)
        tap(main, "Электронные документы")
        tap(main, "Чек по счёту №", 3000)
        val docs = ViewModelProvider(main)[DocumentViewModel::class.java]
        assertTrue(SignedIn.waitFor { docs.file.value != null })
        // The receipt must be a PDF: its first four bytes read "%PDF".
        assertEquals("%PDF", docs.file.value!!.readBytes().take(4).toByteArray().decodeToString())
    }

    @Test
    fun onlineReceptionAsksToInstallTheConferenceAppOrWaitsForItsTime() {
        SignedIn.register(server)
        val (guid, time, _) = SignedIn.book(11, 1, 103, 1200.0, remote = true)
        // The remote visit's order is created straight through the API and then marked paid, so
        // the record counts as paid without going through the payment page.
        runBlocking { api.createReceptionOrder(CreateOrderRequest(1, SignedIn.barcode, SignedIn.phone, "Иванов", "Иван", "Иванович", "1990-01-01", "M", guid, 1, null, 1)) }
        assertTrue(server.markOrderPaid(server.unpaidOrders().single()))
        val main = SignedIn.open()
        records(main)
        tap(main, "Предстоящие (1)")
        // the hint's link to the conference app
        tap(main, "установить приложение Труконф")
        shows(main, "Google Play")
        tap(main, "Отмена")
        // Installing the conference app's package makes it present, and entering then shows the
        // waiting message instead.
        shadowOf(main.packageManager).installPackage(PackageInfo().apply { packageName = "com.trueconf.videochat" })
        tap(main, time)
        tap(main, "Войти в онлайн-прием")
        shows(main, "станет доступен за 20 мин. до его начала")
    }

    @Test
    fun reviewOfAPastVisitReachesTheClinic() {
        val main = SignedIn.start(server)
        records(main)
        tap(main, "Протокол УЗИ")
        shows(main, "Оценка посещения:")
        // Taps the fourth node, in node order, whose content description contains "Рейтинг".
        tap(main, SignedIn.nodes(main).filter { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Рейтинг") == true }[3])
        // The review comment goes into the first node on the page that accepts text.
        val field = SignedIn.nodes(main).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Всё понравилось"))
        Screens.run(1500)
        tap(main, "Отправить", 3000)
        shows(main, "История (2)")
        tap(main, "Протокол УЗИ")
        shows(main, "Всё понравилось")
        // After sending, the record shows the comment and no longer offers "Отправить".
        assertFalse(showsText(main, "Отправить"))
    }
}
