package ru.jalnezo.mercurymed

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PhoneLoginActivity
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicAuthViewModel
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager
import ru.jalnezo.simedpatientcommon.start.StartActivity
import stubs.server.ClinicServer
import java.time.LocalDate
import ru.jalnezo.simedpatientcommon.core.api.requests.InternetRecordContextRow
import ru.jalnezo.simedpatientcommon.core.api.requests.GetWorkerCellsForServicesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateInternetRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmRecordMobileRequest
import kotlin.random.Random

/**
 * The signed-in patient: the app's start, then what registration runs (phone code, password and token into AccountManager,
 * the patient into the database, the clinic's authorization polled by AuthorizationCheckerService, a PIN), then MainActivity
 * as the app starts it, unlocked with the PIN on its lock screen. About 20 s: the checker service polls every 5 s.
 */
object SignedIn {
    const val PIN = "1357"
    const val SURNAME = "Иванов"
    const val NAME = "Иван"
    const val PATRONYMIC = "Иванович"

    /** The patient's phone (10 digits, no +7), card number and local id, set by [start]. */
    var phone = ""
    var barcode = ""
    var patientId = 0
    var controller: ActivityController<MainActivity>? = null

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Registers a new patient and returns MainActivity unlocked; [extras] go into its intent (as StartActivity forwards them). */
    fun start(server: ClinicServer, extras: Bundle? = null): MainActivity {
        register(server)
        return open(extras)
    }

    /** MainActivity for the patient [register] made, unlocked with the PIN. */
    fun open(extras: Bundle? = null): MainActivity {
        val intent = Intent(app, MainActivity::class.java).putExtra(StartActivity.ARG_WELCOME_SHOWN, true)
        extras?.let { intent.putExtras(it) }
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controller = c
        // the lock screen (a PIN is set, nothing active yet) slides in over the content that composes first
        waitFor(10_000) { nodes(c.get()).any { showsIn(it, "1") } }
        unlock(c.get())
        check(waitFor(10_000) { nodes(c.get()).let { n -> (extras != null || n.any { showsIn(it, "Записаться") }) && n.none { showsIn(it, "1") } } }) {
            "the PIN did not unlock: ${Screens.texts(c.get())}" }
        return c.get()
    }

    /** Everything up to MainActivity: the patient registered, approved by the clinic, the PIN set. */
    fun register(server: ClinicServer) {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup()
        var next: Intent? = null
        waitFor { next = Screens.nextStarted(); next != null || showsText(start.get(), "Повторить попытку") }
        // a server started after the application (a test's own) can miss its first fetches: the user's retry
        if (next == null) { tap(start.get(), "Повторить попытку"); next = Screens.nextStarted(20_000) }
        check(next?.component?.className == PhoneLoginActivity::class.java.name) { "the start did not reach phone login: $next ${Screens.texts(start.get())}" }
        start.pause().stop().destroy()

        phone = "9" + (1..9).joinToString("") { Random.nextInt(10).toString() }
        val confirm = PhoneConfirmationModel(app)
        confirm.requestRegisterPhone(phone)
        waitFor { server.lastCode(phone) != null }
        confirm.confirmRegisterPhone(phone, server.lastCode(phone)!!)
        waitFor { confirm.isPhoneConfirmed.value }
        check(confirm.isPhoneConfirmed.value) { "phone not confirmed: ${confirm.codeError.value}" }
        val password = confirm.password.value ?: server.password(phone)!!

        // PasswordPage and RegistrationSequence's "password" step
        val token = runBlocking { ApiClient.getService(app).getTokenAsync(username = phone, password = password) }.access_token
        val data = ApplicationDataManager.getInstance(app)
        data.authManager.setToken(token)
        data.authManager.createAccount(phone, password, token)
        data.updateRepositories(app)
        SettingsManager.loadSettingsAndSaveInDb(app)

        // "personal_data": AddNewProfileForm's user, then RegistrationSequence's onProfileAdded
        val user = UserDataModel()
        user.Surname = SURNAME; user.Name = NAME; user.Patronymic = PATRONYMIC
        user.Birthdate = "1990-01-01"; user.Gender = "M"; user.Role = FamilyRole.Other.type; user.Phone = phone
        val db = data.database
        db.AddPatient(user)
        db.setMainUser(user.PatientId)
        patientId = user.PatientId
        PinLockManager.getInstance(app).setPin(PIN)
        // the clinic's options (loaded in the background) decide the main screen's banners and menu
        waitFor { SettingsManager.getBooleanOption(app, SettingType.UseTaxationRequests) }

        // "waiting_auth": the page's model sends the request, the checker service polls it
        val clinicId = DataPathDefault.clinicIdLoadFromXml(app)
        ClinicAuthViewModel(app).start(clinicId, patientId)
        waitFor { db.ReadAllAuthenticationData().isNotEmpty() }
        val service = Robolectric.buildService(AuthorizationCheckerService::class.java).create().startCommand(0, 1)
        waitFor(40_000) { db.isRegisteredInClinic(clinicId, patientId) }
        service.destroy()
        check(db.isRegisteredInClinic(clinicId, patientId)) { "the clinic did not authorize the patient" }
        barcode = db.getUserBarcode(clinicId, patientId)!!
    }

    /** Lets the app run (its clock and its IO threads) until [done], at most [ms] of real time. */
    fun waitFor(ms: Long = 20_000, done: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + ms
        while (!done()) {
            if (System.currentTimeMillis() > until) return false
            Screens.run(250)
            Thread.sleep(100)
        }
        return true
    }

    /** Types the PIN on the lock screen, if it shows. */
    fun unlock(activity: Activity) {
        if (nodes(activity).none { showsIn(it, "1") }) return
        // the lock screen clears its entry once it has composed: digits typed before that are lost
        Screens.run(1000)
        PIN.forEach { tap(activity, it.toString(), 300) }
        waitFor(5000) { nodes(activity).none { showsIn(it, "1") } }
        Screens.run(1000)
    }

    /** Every semantics node of the activity's windows (dialogs and popups too), in tree order. */
    fun nodes(activity: Activity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun node(n: SemanticsNode) { out += n; n.children.forEach(::node) }
        fun view(v: View) {
            // a pending layout (LazyColumn items are composed in it) comes first, as compose-ui-test does before it reads
            if (v is ViewRootForTest) { v.measureAndLayoutForTest(); node(v.semanticsOwner.unmergedRootSemanticsNode) }
            if (v is ViewGroup) for (i in 0 until v.childCount) view(v.getChildAt(i))
        }
        Screens.windows().filter { it.isAttachedToWindow || it === activity.window.decorView }.forEach(::view)
        return out
    }

    /** [item] of MainActivity's drawer: the top bar's menu button (the top left button on screen) opens it, then the item's tap. */
    fun menu(activity: Activity, item: String) {
        tap(activity, nodes(activity).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && onScreen(it) }
            .minWith(compareBy({ it.boundsInWindow.top }, { it.boundsInWindow.left })), 1000)
        tap(activity, item)
    }

    /** The patient's passport, saved through the app's document model (the clinic accepts it through the action protocol). */
    fun passport(activity: Activity) {
        val docs = ViewModelProvider(activity as ComponentActivity)[IdentityDocumentViewModel::class.java]
        docs.setCurrentUser(patientId)
        docs.setIdentityDocument(IdentityDocument(21, "", "1234", "567890", "01.02.2010", "ОВД района", "770001"), "")
        Screens.run(5000)
        ViewModelProvider(activity)[UserDataViewModel::class.java].update()
        Screens.run(1500)
    }

    /** Whether the server offers [worker]'s cell at [day] [time] ("yyyy-MM-dd", "HH:mm"). */
    fun cellFree(worker: Int, day: String, time: String) = runBlocking {
        ApiClient.getService(app).getWorkerCellsForServices(GetWorkerCellsForServicesRequest(1, 0, worker, 0, 1, listOf(), day, LocalDate.parse(day).plusDays(1).toString()))
    }.workers[0].schedule.flatMap { it.cells }.first { it.time_start == time }.free

    /** A confirmed, unpaid visit booked for the patient on the server (as the wizard books it) at [worker]'s first free cell
     *  from tomorrow; returns its guid, "HH:mm" and "yyyy-MM-dd". */
    fun book(worker: Int, doctor: Int, serv: Int, price: Double, remote: Boolean = false): Triple<String, String, String> = runBlocking {
        val api = ApiClient.getService(app)
        val from = LocalDate.now().plusDays(1)
        val cell = api.getWorkerCellsForServices(GetWorkerCellsForServicesRequest(1, 0, worker, doctor, if (remote) 2 else 1, listOf(serv),
            from.toString(), from.plusDays(14).toString())).workers[0].schedule.flatMap { it.cells }.first { it.free }
        val rsp = api.createRecord(CreateInternetRecordRequest(clinicId = 1, doctorId = doctor, branchId = 0, workerId = worker, date = cell.date,
            time = "${cell.time_start}-${cell.time_end}", fio = "Иванов Иван Иванович", userPhone = phone, sumTotal = price,
            userBarcode = barcode, isRemote = remote, services = listOf(InternetRecordContextRow(0, serv, 1, price))))
        api.confirmRecord(ConfirmRecordMobileRequest(1, barcode, phone, rsp.guid, 1))
        Triple(rsp.guid, cell.time_start, cell.date)
    }
}
