package ru.jalnezo.mercurymed

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalnezo.simedpatientcommon.notifications.service.FirebaseMessageService
import ru.jalnezo.simedpatientcommon.start.StartActivity
import stubs.server.ClinicServer

/** Issue 12: a push shows its message and its tap leads to StartActivity; the messages it loads get their reminders. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private lateinit var server: ClinicServer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before fun startServer() {
        server = Screens.server()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }
    @After fun stopServer() { server.stop() }

    private fun push(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(FirebaseMessageService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("clinic@fcm.googleapis.com").setData(mapOf(*data)).build())
        Screens.run(3000)
    }

    @Test
    fun pushShowsTheMessageAndItsTapOpensStartActivityWithItsExtras() {
        SignedIn.register(server)

        push("gcm.n.e" to "1", "gcm.n.title" to "Клиника", "gcm.n.body" to "Ваш приём подтверждён",
            "objectType" to "100", "objectId" to "7", "clientCard" to SignedIn.barcode, "notificationId" to "7")
        SignedIn.waitFor { notifications.any { it.extras.getString("android.text") == "Ваш приём подтверждён" } }
        val shown = notifications.single { it.extras.getString("android.text") == "Ваш приём подтверждён" }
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
        SignedIn.waitFor { shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.size >= 2 }
        assertTrue(notifications.any { it.extras.getString("android.text") == "Новое сообщение" })
        // the unread messages loaded with it get their reminders on the AlarmManager
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        assertEquals(2, alarms.size)
        val before = notifications.size
        alarms.forEach { it.operation!!.send() }
        Screens.run(1000)
        val titles = notifications.drop(before).map { it.extras.getString("android.title") }
        assertTrue("$titles", "Добро пожаловать!" in titles && "Скидка на УЗИ" in titles)
    }
}
