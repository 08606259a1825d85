/*
 * Robolectric tests of push messages, the device token, message reminders, the notifications page,
 * the actions service and document downloads. Pushes are delivered by building
 * FirebaseMessageService and calling onMessageReceived with a data map. Effects are then read from
 * the shadow NotificationManager and AlarmManager, the app's databases, and the shared
 * ClinicServer, directly or through ApiClient. The select, swipeLeft and touch helpers drive the
 * Compose notification list through its semantics nodes and raw touch events. Tests that change
 * server state either restore it in a finally block or read it back only within the same test.
 */
package ru.jalnezo.mercurymed

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.app.Activity
import android.view.InputDevice
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMessagesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetFromAppDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.helpers.DownloadHelper
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.notifications.service.FirebaseMessageService
import java.io.File
import ru.jalnezo.simedpatientcommon.start.StartActivity
import stubs.server.ClinicServer

/** Pushes and the device token, reminders, the notifications pages, the actions service and document downloads. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationsTest {
    companion object {
        // up before Robolectric creates the application, whose start fetches from it at once
        private lateinit var server: ClinicServer
        @BeforeClass @JvmStatic fun startServer() { server = Screens.server() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
    /**
     * A getter, not a stored value, so each read returns the application of the test running now.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Every notification posted so far in this test. Some tests record its size first and count
     * only what comes after.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Granted before each test, because every check here reads notifications the app posts.
     */
    @Before fun allowNotifications() = shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)

    private fun push(vararg data: Pair<String, String>) {
        // A new service instance is built for each push, so no state carries over between calls on
        // one instance.
        val service = Robolectric.buildService(FirebaseMessageService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("clinic@fcm.googleapis.com").setData(mapOf(*data)).build())
        // Runs the clock so the handler's asynchronous loading and posting finish before the
        // caller checks.
        Screens.run(3000)
    }

    @Test
    fun pushShowsTheMessageAndItsTapOpensStartActivityWithItsExtras() {
        SignedIn.register(server)

        // objectType, objectId and clientCard are expected to come back as the tap intent's target
        // type, id and client card, which the asserts below check.
        push("gcm.n.e" to "1", "gcm.n.title" to "Клиника", "gcm.n.body" to "Ваш приём подтверждён",
            "objectType" to "100", "objectId" to "7", "clientCard" to SignedIn.barcode, "notificationId" to "7")
        SignedIn.waitFor { notifications.any { it.extras.getString("android.text") == "Ваш приём подтверждён" } }
        // single also proves the message was posted only once.
        val shown = notifications.single { it.extras.getString("android.text") == "Ваш приём подтверждён" }
        // savedIntent is the Intent wrapped in the notification's content PendingIntent.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(StartActivity::class.java.name, tap.component!!.className)
        assertEquals(100, tap.getIntExtra(StartActivity.ARG_TARGET_TYPE, 0))
        assertEquals("7", tap.getStringExtra(StartActivity.ARG_TARGET_ID))
        assertEquals(SignedIn.barcode, tap.getStringExtra(StartActivity.ARG_CLIENT_CARD))
    }

    @Test
    fun pushLoadsTheMessagesAndTheirRemindersPostNotificationsAtTheirTime() {
        SignedIn.register(server)
        push("gcm.n.e" to "1", "gcm.n.title" to "Клиника", "gcm.n.body" to "Новое сообщение", "objectType" to "100",
            "objectId" to "0", "clientCard" to SignedIn.barcode)
        // Waits for at least two alarms, but the assert below requires exactly two, so a third
        // reminder would fail the test.
        SignedIn.waitFor { shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.size >= 2 }
        assertTrue(notifications.any { it.extras.getString("android.text") == "Новое сообщение" })
        // the unread messages loaded with it get their reminders on the AlarmManager
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        assertEquals(2, alarms.size)
        val before = notifications.size
        // Each alarm's PendingIntent is fired directly, without moving the clock to its time. The
        // notifications past `before` are the reminders' output.
        alarms.forEach { it.operation!!.send() }
        Screens.run(1000)
        val titles = notifications.drop(before).map { it.extras.getString("android.title") }
        assertTrue("$titles", "Добро пожаловать!" in titles && "Скидка на УЗИ" in titles)
    }

    @Test
    fun pushWithoutObjectIdIsShownToo() {
        // There is no objectId or clientCard, and no registered patient. The message must still be
        // posted.
        push("gcm.n.e" to "1", "gcm.n.title" to "Клиника", "gcm.n.body" to "Сообщение без объекта", "objectType" to "100")
        assertTrue(notifications.any { it.extras.getString("android.text") == "Сообщение без объекта" })
    }

    @Test
    fun theNewTokenIsRegisteredWithTheServerForThePatient() {
        // The token arrives before any sign-in. Starting the app signed in must send it, and the
        // wait polls the server's record for the patient's card.
        Robolectric.buildService(FirebaseMessageService::class.java).create().get().onNewToken("fcm-token-12")
        SignedIn.start(server)
        assertTrue(SignedIn.waitFor { server.deviceToken(SignedIn.barcode) == "fcm-token-12" })
    }

    private fun serverMessages(onlyNew: Boolean) = runBlocking {
        // Reads the server directly, bypassing the app's list. onlyNew set to true returns only
        // unread messages. The result is mapped to titles.
        ApiClient.getService(app).getNotifications(GetMessagesRequest(SignedIn.barcode, SignedIn.phone, DataPathDefault.clinicIdLoadFromXml(app), 0, onlyNew))
    }.messages.map { it.title }

    /** Select mode (the header's button next to "Уведомления"), then the check box of the row titled [title]. */
    private fun select(a: Activity, title: String) {
        // Only nodes on screen, so a row or button outside the visible area is never chosen.
        val nodes = SignedIn.nodes(a).filter(::onScreen)
        // The select-mode button is the first clickable node after the header that has no toggle
        // state.
        tap(a, nodes.drop(nodes.indexOfFirst { showsIn(it, "Уведомления") })
            .first { it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsProperties.ToggleableState) == null })
        // Read again after the tap, because the rows' check boxes appear only in select mode.
        val rows = SignedIn.nodes(a).filter(::onScreen)
        // The row's check box is the first toggleable node after its title.
        tap(a, rows.drop(rows.indexOfFirst { showsIn(it, title) }).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }, 1000)
    }

    /** A finger's swipe from right to left across the row titled [title], once the app has settled (a gesture while the list
     *  still animates is lost); each move's gesture code runs before the next. */
    private fun swipeLeft(a: Activity, title: String) {
        Screens.run(1000)
        val looper = shadowOf(android.os.Looper.getMainLooper())
        looper.idle()
        // The gesture runs along the row's vertical centre. Its x positions are fractions of the
        // window's width.
        val y = SignedIn.nodes(a).last { showsIn(it, title) }.boundsInWindow.center.y
        val w = a.window.decorView.width.toFloat()
        // Every event shares this down time, and each event's time is t plus its offset.
        val t = android.os.SystemClock.uptimeMillis()
        val send = { action: Int, x: Float, dt: Long ->
            a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, x, y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN })
            looper.idle()
        }
        // Down at 0.9 of the width. The ten moves step 0.08 each, 16 ms apart, so move 10 lands at
        // 0.9 − 0.8 = 0.1 at 160 ms. Up comes at 0.1 and 176 ms.
        send(MotionEvent.ACTION_DOWN, w * 0.9f, 0)
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, w * (0.9f - 0.08f * i), 16L * i)
        send(MotionEvent.ACTION_UP, w * 0.1f, 176)
        // Gives the swipe's removal and the snackbar time to show before the caller checks.
        Screens.run(1500)
    }

    @Test
    fun notificationsListFromTheServerMarksReadAndDeletesWithUndo() {
        val main = SignedIn.start(server)
        SignedIn.menu(main, "Уведомления")
        assertTrue(waitShown(main, "Скидка на УЗИ") && showsText(main, "Добро пожаловать!"))

        select(main, "Скидка на УЗИ")
        tap(main, "Отметить прочитанным")
        // Marking read reaches the server: the message leaves the unread list while the other one
        // stays unread.
        assertTrue(SignedIn.waitFor { "Скидка на УЗИ" !in serverMessages(true) })
        assertTrue("Добро пожаловать!" in serverMessages(true))

        // a swipe deletes, the snackbar's "Отменить" brings it back; without it the deletion reaches the server
        swipeLeft(main, "Добро пожаловать!")
        assertTrue(waitShown(main, "Сообщение удалено") && !showsText(main, "Добро пожаловать!"))
        tap(main, "Отменить")
        assertTrue(waitShown(main, "Добро пожаловать!"))
        // After the undo, the full list on the server still holds the message.
        assertTrue("Добро пожаловать!" in serverMessages(false))
        swipeLeft(main, "Добро пожаловать!")
        // Without an undo, the deletion reaches the server, and the row then leaves the page too.
        assertTrue(SignedIn.waitFor { "Добро пожаловать!" !in serverMessages(false) })
        assertTrue(SignedIn.waitFor { !showsText(main, "Добро пожаловать!") })
        assertEquals(listOf("Скидка на УЗИ"), serverMessages(false))
    }

    /**
     * Looked up through the singleton on each read, so it belongs to the current application.
     */
    private val db get() = ApplicationDataManager.getInstance(app).database

    @Test
    fun theClinicsSettingsAreSyncedAtTheAppsStart() {
        SignedIn.register(server)
        // The server is shared by the whole class, so the finally block below restores the option
        // for later tests.
        server.option("UseTaxationRequests", "false")
        try {
            val start = Robolectric.buildActivity(StartActivity::class.java).setup()
            // The default passed is true, so the wait ends only once the synced value false has
            // been stored.
            assertTrue(SignedIn.waitFor { !SettingsManager.getBooleanOption(app, SettingType.UseTaxationRequests, true) })
            // StartActivity is closed before MainActivity opens, so only one of them runs while
            // the page is checked.
            start.pause().stop().destroy()
            val main = SignedIn.open()
            assertTrue(Screens.texts(main).toString(), !showsText(main, "Справка для налоговой"))
        } finally {
            server.option("UseTaxationRequests", "true")
        }
    }

    @Test
    fun aDataPushHandsTheFinishedActionToItsHandler() {
        SignedIn.register(server)
        // Built without an activity, only to load the visits whose first entry is cancelled below.
        val visits = EMRViewModel(app).apply { loadEMRData(db.mainUser) }
        assertTrue(SignedIn.waitFor { !visits.emrRecords.value.isNullOrEmpty() })
        // a visit's page asks to cancel it; the clinic answers a past visit through the actions protocol
        val records = ReceptionRecordManagementViewModel(app)
        records.setCurrentUser(db.mainUser)
        records.setCurrentReception(visits.emrRecords.value!!.first().internetEntryGUID)
        records.cancelCurrentReception()
        // Cancelling registers an active action, which the data push below resolves.
        assertTrue(SignedIn.waitFor { db.getActiveActions().isNotEmpty() })
        // The push carries only objectType, with no text of its own. The notification expected
        // next comes from the action's handler.
        push("objectType" to "101")
        assertTrue(SignedIn.waitFor { notifications.any { it.extras.getString("android.text") == "Не удалось отменить запись на приём. Приём уже состоялся" } })
        assertTrue(db.getActiveActions().isEmpty())
    }

    @Test
    fun anActionWithoutAHandlerIsDropped() {
        SignedIn.register(server)
        val guid = server.customAction(SignedIn.barcode)
        // This action type has no handler, per the test's name. After the push it must leave the
        // active actions, and no notification may be posted.
        ActionsService.getInstance().registerAction(guid, SignedIn.barcode, PatientActionType.custom_action_request)
        assertEquals(listOf(guid), db.getActiveActions().map { it.second })
        val before = notifications.size
        push("objectType" to "101")
        assertTrue(SignedIn.waitFor { db.getActiveActions().isEmpty() })
        // The notification count is the same as before the push, so nothing was posted for the
        // dropped action.
        assertEquals(before, notifications.size)
    }

    @Test
    fun anExtractsDocumentIsDownloadedAndDeletedFromTheServerAndA404IsNotRetried() {
        val main = SignedIn.start(server)
        val emr = ViewModelProvider(main)[EMRViewModel::class.java]
        emr.loadEMRData(db.mainUser)
        assertTrue(SignedIn.waitFor { !emr.emrRecords.value.isNullOrEmpty() })
        val visit = emr.emrRecords.value!!.first().internetEntryGUID
        emr.loadEMRDocs(main, db.mainUser, visit)
        val docs = ApplicationDataManager.getInstance(app).docsDatabase
        // Downloads can take a while, so the wait here is longer than the default.
        assertTrue(SignedIn.waitFor(40_000) { docs.readAllDocumentsAtReceptionRecordGUID(visit).any { it.status == ReceptionDocumentStatus.Success } })
        // single also proves the visit has exactly one document.
        val guid = docs.readAllDocumentsAtReceptionRecordGUID(visit).single().documentGUID
        val file = File(ApplicationDataManager.getInstance(app).filesDir, guid)
        // A PDF's first four bytes are "%PDF". copyOf pads a shorter file with zero bytes, so a
        // short file fails the check.
        assertEquals("%PDF", file.readBytes().copyOf(4).decodeToString())

        // the server deleted its copy: fetching the file again gets a 404, which fails at once; the log names
        // the file, which the message after spent retries does not
        file.delete()
        // Asks for the file again directly, after deleting the local copy, so the request reaches
        // the server's missing file.
        DownloadHelper(app).getFile(GetTransferDataRequest(DataPathDefault.clinicIdLoadFromXml(app), SignedIn.barcode, SignedIn.phone, guid))
        assertTrue(SignedIn.waitFor { docs.getDocumentStatus(guid) == ReceptionDocumentStatus.Error })
        assertTrue(server.clientLog().toString(), server.clientLog().any { "DownloadHelper" in it && guid in it })
    }

    /** A tap on the row titled [title] once the app has settled: a touch while the drawer still slides shut goes to the drawer. */
    private fun touch(a: Activity, title: String) {
        Screens.run(1000)
        // Taps the centre of the last node showing the title, which is the row itself rather than
        // an earlier match.
        SignedIn.nodes(a).last { showsIn(it, title) }.boundsInWindow.center.let { touch(a, it.x, it.y) }
    }

    @Test
    fun aRowsTapOpensItsMessagePage() {
        val main = SignedIn.start(server)
        SignedIn.menu(main, "Уведомления")
        assertTrue(waitShown(main, "Скидка на УЗИ"))
        touch(main, "Скидка на УЗИ")
        assertTrue(Screens.texts(main).toString(), waitShown(main, "Записаться на приём"))
    }

    @Test
    fun aVisitsReminderOpensItsChatAndThePatientsReplyReachesTheClinic() {
        SignedIn.register(server)
        SignedIn.book(11, 1, 101, 1800.0)
        val api = ApiClient.getService(app)
        val main = SignedIn.open()
        SignedIn.menu(main, "Уведомления")
        assertTrue(waitShown(main, "Подтвердите запись"))
        touch(main, "Подтвердите запись")
        assertTrue(Screens.texts(main).toString(), waitShown(main, "что вы придёте на приём"))
        tap(main, "Не приду")
        typeInto(main, "Причина", "Заболел")
        tap(main, "Отправить")
        assertTrue(Screens.texts(main).toString(), waitShown(main, "Запись отменена.") && showsText(main, "Заболел"))
        // Finds the reminder's message id as the server lists it.
        val id = runBlocking { api.getNotifications(GetMessagesRequest(SignedIn.barcode, SignedIn.phone, 1, 0, false)) }.messages.first { it.title == "Подтвердите запись" }.id
        // The app data is read under the key id × 101, so id 3 gives "303". The wait ends once the
        // stored reply contains the typed reason.
        assertTrue(SignedIn.waitFor { runBlocking { api.getFromAppData(GetFromAppDataRequest(1, SignedIn.barcode, SignedIn.phone, "${id * 101}", 1)) }.content?.contains("Заболел") == true })
    }
}
