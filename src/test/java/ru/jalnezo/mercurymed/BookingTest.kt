package ru.jalnezo.mercurymed

import android.app.Activity
import android.os.Bundle
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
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
import org.robolectric.annotation.GraphicsMode
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.OrderPaymentActivity
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMessagesRequest
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.start.StartActivity
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.notifications.service.FirebaseMessageService
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric

/** Booking a record — the wizard, paying at booking, preset starts, the services tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookingTest {
    private val server = Screens.server()

    @After
    fun stop() {
        SignedIn.waitFor(3000) { false } // requests still under way finish before the next test's app starts
        server.stop()
    }

    /** Records page → the wizard for the patient, [speciality] at the central branch, [doctor], [service] (or none), the first free
     *  day and its first time (if it offers times); returns the confirmation's date and time. */
    private fun toConfirmation(main: Activity, service: String?, speciality: String = "Терапевт", doctor: String = "Иванова Анна Сергеевна"): String {
        SignedIn.menu(main, "Мои записи")
        shows(main, "История (")
        tap(main, "Записаться на приём")
        tap(main, "Иванов Иван Иванович")
        shows(main, "Выбор категории приема")
        tap(main, "К врачу")
        shows(main, "Терапевт")
        if (speciality != "Терапевт") {
            // another speciality from the drop-down that shows the first, then the clinic
            tap(main, "Терапевт"); shows(main, speciality); tap(main, speciality)
            tap(main, "Выберите клинику"); shows(main, "Центральный филиал"); tap(main, "Центральный филиал")
        }
        tap(main, "Далее")
        shows(main, doctor)
        tap(main, doctor); tap(main, "Далее")
        shows(main, "Выбрать услугу позже")
        if (service == null) tap(main, "Выбрать услугу позже") else { tap(main, service); tap(main, "Далее") }
        shows(main, "Выберите удобные дату и время")
        assertTrue(SignedIn.waitFor { days(main).any { !it.second } })
        val days = days(main)
        assertTrue(days.toString(), days.filter { "вс" in it.first }.all { it.second })
        tap(main, SignedIn.nodes(main).first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.config.getOrNull(SemanticsProperties.Disabled) == null &&
            n.children.any { c -> label(c)?.contains(Regex("\\d\\d-")) == true } })
        // a speciality recorded without time offers no cells: the clinic's administrator calls the patient
        val time = Regex("\\d\\d:\\d\\d")
        assertTrue(Screens.texts(main).toString(), SignedIn.waitFor { showsText(main, "свяжется администратор") || Screens.texts(main).any { time.matches(it) } })
        if (!showsText(main, "свяжется администратор")) tap(main, Screens.texts(main).first { time.matches(it) })
        tap(main, "Далее")
        shows(main, "Подтверждение записи")
        return Screens.texts(main).first { Regex("\\d\\d\\.\\d\\d\\.\\d{4}( \\d\\d:\\d\\d)?").matches(it) }
    }

    private fun label(n: SemanticsNode): String? = n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }
        ?: n.children.firstNotNullOfOrNull { label(it) }

    /** The date chips of the wizard's week pages: label and whether it is disabled (no free cell that day). */
    private fun days(a: Activity) = SignedIn.nodes(a).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }.mapNotNull { n ->
        n.children.firstNotNullOfOrNull { c -> label(c)?.takeIf { it.contains(Regex("\\d\\d-")) } }?.let { it to (n.config.getOrNull(SemanticsProperties.Disabled) != null) } }

    /** Whether the server still offers Иванова's cell at [dateTime] ("dd.MM.yyyy HH:mm"). */
    private fun cellFree(dateTime: String): Boolean {
        val (d, t) = dateTime.split(" ")
        return SignedIn.cellFree(11, d.split(".").reversed().joinToString("-"), t)
    }

    @Test
    fun wizardCreatesAnUpcomingRecordAndTakesItsCell() {
        val main = SignedIn.start(server)
        val at = toConfirmation(main, "Приём терапевта первичный")
        assertTrue(cellFree(at))
        assertShows(main, "Иванова Анна Сергеевна", "Терапевт", "Приём терапевта первичный - 1800.00 ₽", "К оплате 1710.00 ₽")
        tap(main, "Подтвердить")
        tap(main, "Оплатить в клинике")
        assertTrue(SignedIn.waitFor { !showsText(main, "Cпособ оплаты") })
        tap(main, "Подтвердить", 3000)
        shows(main, "Вы записаны на приём $at")
        assertFalse(cellFree(at))
        main.onBackPressedDispatcher.onBackPressed(); Screens.run(1500)
        SignedIn.menu(main, "Мои записи")
        shows(main, "Предстоящие (1)")
        tap(main, "Предстоящие (1)")
        assertShows(main, at, "Иванова Анна Сергеевна", "не оплачено")
    }

    @Test
    fun wizardWithoutAServiceBooksAFreeVisitAndSkipsDaysWithoutCells() {
        val main = SignedIn.start(server)
        val at = toConfirmation(main, null)
        assertShows(main, "Не выбраны")
        tap(main, "Подтвердить", 3000)
        shows(main, "Вы записаны на приём $at")
        assertFalse(cellFree(at))
    }

    @Test
    fun aSpecialityRecordedWithoutTimeWaitsForTheClinicsConfirmation() {
        val main = SignedIn.start(server)
        val day = toConfirmation(main, "Приём кардиолога", "Кардиолог", "Кузнецов Дмитрий Алексеевич")
        assertFalse(day, day.contains(":"))
        // the clinic times the record: the wizard ends on the records, where it waits for the clinic's confirmation
        tap(main, "Подтвердить", 3000)
        shows(main, "Ждут подтверждения (1)")
        assertShows(main, "Предстоящие (0)")
    }

    @Test
    fun payingAtBookingOpensTheUnpaidOrder() {
        val main = SignedIn.start(server)
        SignedIn.passport(main)
        toConfirmation(main, "Приём терапевта первичный")
        tap(main, "Подтвердить")
        tap(main, "Оплатить онлайн")
        assertTrue(SignedIn.waitFor { !showsText(main, "Cпособ оплаты") })
        tap(main, "Оплатить", 3000)
        shows(main, "Подписать")
        tap(main, "Подписать", 3000)
        shows(main, "Укажите код из смс-сообщения")
        SignedIn.nodes(main).last { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!
            .invoke(AnnotatedString(server.lastCode(SignedIn.phone)!!))
        Screens.run(3000)
        val started = Screens.nextStarted()
        assertEquals(OrderPaymentActivity::class.java.name, started?.component?.className)
        // the order's bank page (its WebView needs the device's AndroidCAStore, which Robolectric lacks); the order stays unpaid
        val order = server.unpaidOrders().single()
        assertTrue(started!!.getStringExtra(OrderPaymentActivity.ORDER_PAYMENT_URL)!!.endsWith("pay/$order"))
        shows(main, "Вы записаны на приём")
    }

    @Test
    fun aDoctorStartsTheWizardWithTheirServiceKinds() {
        val main = SignedIn.start(server)
        tap(main, "Врачи")
        shows(main, "Иванова Анна Сергеевна")
        tap(main, "Иванова Анна Сергеевна")
        tap(main, "Записаться на приём")
        tap(main, "Иванов Иван Иванович", 3000)
        shows(main, "Выбор категории приема")
        assertShows(main, "К врачу", "Онлайн-консультация")
        assertFalse(showsText(main, "Диагностика"))
        tap(main, "Онлайн-консультация")
        shows(main, "Выбор специальности")
        assertShows(main, "Терапевт")
    }

    @Test
    fun servicesTabLeadsThroughAServiceToItsRecord() {
        val main = SignedIn.start(server)
        tap(main, "Услуги")
        shows(main, "Врач УЗИ")
        tap(main, "Терапевт")
        shows(main, "Приём терапевта повторный")
        tap(main, "Приём терапевта первичный")
        shows(main, "Стоимость: 1800.00 ₽")
        // the service page's "Назад" leads to the main screen; the same speciality again lists its services
        tap(main, "Назад")
        tap(main, "Услуги")
        tap(main, "Терапевт")
        shows(main, "Приём терапевта повторный")
        tap(main, "Приём терапевта первичный")
        shows(main, "Стоимость: 1800.00 ₽")
        tap(main, "Записаться на приём")
        tap(main, "Иванов Иван Иванович")
        shows(main, "Ближайшая запись на")
        assertShows(main, "Иванова Анна Сергеевна")
    }

    @Test
    fun aNotificationsRecordStartsTheWizardWithItsService() {
        SignedIn.register(server)
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val id = runBlocking { ApiClient.getService(app).getNotifications(GetMessagesRequest(SignedIn.barcode, SignedIn.phone, DataPathDefault.clinicIdLoadFromXml(app), 0, false)) }
            .messages.first { it.title == "Скидка на УЗИ" }.id
        // its push arrives (the app stores the message), then its tap: StartActivity hands the extras to MainActivity
        Robolectric.buildService(FirebaseMessageService::class.java).create().get().onMessageReceived(RemoteMessage.Builder("clinic@fcm.googleapis.com")
            .setData(mapOf("gcm.n.e" to "1", "gcm.n.title" to "Скидка на УЗИ", "gcm.n.body" to "УЗИ со скидкой", "objectType" to "100", "objectId" to "$id",
                "clientCard" to SignedIn.barcode, "notificationId" to "$id")).build())
        SignedIn.waitFor { ApplicationDataManager.getInstance(app).database.ReadNotificationsAtRemoteMessageId(id).isNotEmpty() }
        val main = SignedIn.open(Bundle().apply { putInt(StartActivity.ARG_TARGET_TYPE, 100); putString(StartActivity.ARG_TARGET_ID, "$id") })
        shows(main, "До конца месяца УЗИ брюшной полости")
        tap(main, "Записаться на приём")
        tap(main, "Иванов Иван Иванович", 3000)
        // the message's service (an ultrasound) comes preset: the wizard opens on the doctors who perform it
        shows(main, "Смирнова Ольга Викторовна")
        assertShows(main, "1. Выбор врача")
        assertFalse(showsText(main, "Выбор категории приема"))
    }
}
