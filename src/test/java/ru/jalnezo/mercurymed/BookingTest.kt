package ru.jalnezo.mercurymed

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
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
import ru.jalnezo.simedpatientcommon.core.api.requests.GetWorkerCellsForServicesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMessagesRequest
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.start.StartActivity
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.notifications.service.FirebaseMessageService
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric

/** Issue 7: booking a record — the wizard, paying at booking, preset starts, the services tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookingTest {
    private val server = Screens.server()

    @After
    fun stop() {
        SignedIn.waitFor(3000) { false } // requests still under way finish before the next test's app starts
        server.stop()
    }

    private fun texts(a: Activity) = SignedIn.nodes(a).mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { t -> t.text } }

    private fun shows(a: Activity, part: String) = assertTrue("no '$part' in ${texts(a)}", waitShown(a, part))

    /** Records page → the wizard for the patient, a therapist, Иванова, [service] (or none), the first free time; back on confirmation. */
    private fun toConfirmation(main: Activity, service: String?): String {
        main.onUserInteraction(); SignedIn.click(main, "Мои записи"); runLaidOut()
        shows(main, "История (")
        tap(main, "Записаться на приём")
        tap(main, "Иванов Иван Иванович")
        shows(main, "Выбор категории приема")
        tap(main, "К врачу")
        shows(main, "Терапевт")
        tap(main, "Терапевт"); tap(main, "Далее")
        shows(main, "Иванова Анна Сергеевна")
        tap(main, "Иванова Анна Сергеевна"); tap(main, "Далее")
        shows(main, "Выбрать услугу позже")
        if (service == null) tap(main, "Выбрать услугу позже") else { tap(main, service); tap(main, "Далее") }
        shows(main, "Выберите дату")
        assertTrue(SignedIn.waitFor { layoutAll(); days(main).any { !it.second } })
        val days = days(main)
        assertTrue(days.toString(), days.filter { "вс" in it.first }.all { it.second })
        main.onUserInteraction()
        SignedIn.nodes(main).first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.config.getOrNull(SemanticsProperties.Disabled) == null &&
            n.children.any { c -> label(c)?.contains(Regex("\\d\\d-")) == true } }.config[SemanticsActions.OnClick].action!!.invoke()
        assertTrue(texts(main).toString(), SignedIn.waitFor { layoutAll(); texts(main).any { Regex("\\d\\d:\\d\\d").matches(it) } })
        val time = texts(main).first { Regex("\\d\\d:\\d\\d").matches(it) }
        tap(main, time); tap(main, "Далее")
        shows(main, "Подтверждение записи")
        return texts(main).first { Regex("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d").matches(it) }
    }

    private fun label(n: SemanticsNode): String? = n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }
        ?: n.children.firstNotNullOfOrNull { label(it) }

    /** The date chips of the wizard's week pages: label and whether it is disabled (no free cell that day). */
    private fun days(a: Activity) = SignedIn.nodes(a).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }.mapNotNull { n ->
        n.children.firstNotNullOfOrNull { c -> label(c)?.takeIf { it.contains(Regex("\\d\\d-")) } }?.let { it to (n.config.getOrNull(SemanticsProperties.Disabled) != null) } }

    /** The patient's passport, saved through the app's document model (the clinic accepts it through the action protocol). */
    private fun passport(main: Activity) {
        val docs = ViewModelProvider(main as ComponentActivity)[IdentityDocumentViewModel::class.java]
        docs.setCurrentUser(SignedIn.patientId)
        docs.setIdentityDocument(IdentityDocument(21, "", "1234", "567890", "01.02.2010", "ОВД района", "770001"), "")
        runLaidOut(5000)
        ViewModelProvider(main)[UserDataViewModel::class.java].update()
        runLaidOut()
    }

    /** Whether the server still offers Иванова's cell at [dateTime] ("dd.MM.yyyy HH:mm"). */
    private fun cellFree(dateTime: String): Boolean {
        val (d, t) = dateTime.split(" ")
        val day = d.split(".").reversed().joinToString("-")
        val rsp = runBlocking {
            ApiClient.getService(ApplicationProvider.getApplicationContext()).getWorkerCellsForServices(
                GetWorkerCellsForServicesRequest(1, 0, 11, 1, 1, listOf(), day, java.time.LocalDate.parse(day).plusDays(1).toString()))
        }
        return rsp.workers[0].schedule.flatMap { it.cells }.first { it.time_start == t }.free
    }

    @Test
    fun wizardCreatesAnUpcomingRecordAndTakesItsCell() {
        val main = SignedIn.start(server)
        val at = toConfirmation(main, "Приём терапевта первичный")
        assertTrue(cellFree(at))
        assertShows(main, "Иванова Анна Сергеевна", "Терапевт", "Приём терапевта первичный - 1800.00 ₽", "К оплате 1710.00 ₽")
        tap(main, "Подтвердить")
        tap(main, "Оплатить в клинике")
        assertTrue(SignedIn.waitFor { layoutAll(); !showsText(main, "Cпособ оплаты") })
        tap(main, "Подтвердить", 3000)
        shows(main, "Вы записаны на приём $at")
        assertFalse(cellFree(at))
        main.onBackPressedDispatcher.onBackPressed(); runLaidOut()
        main.onUserInteraction(); SignedIn.click(main, "Мои записи"); runLaidOut()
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
    fun payingAtBookingOpensTheUnpaidOrder() {
        val main = SignedIn.start(server)
        passport(main)
        toConfirmation(main, "Приём терапевта первичный")
        tap(main, "Подтвердить")
        tap(main, "Оплатить онлайн")
        assertTrue(SignedIn.waitFor { layoutAll(); !showsText(main, "Cпособ оплаты") })
        tap(main, "Оплатить", 3000)
        shows(main, "Подписать")
        tap(main, "Подписать", 3000)
        shows(main, "Укажите код из смс-сообщения")
        SignedIn.nodes(main).last { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!
            .invoke(AnnotatedString(server.lastCode(SignedIn.phone)!!))
        runLaidOut(3000)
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
        main.onUserInteraction(); SignedIn.click(main, "Врачи")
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
        main.onUserInteraction(); SignedIn.click(main, "Услуги")
        shows(main, "Врач УЗИ")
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
