package ru.jalnezo.mercurymed

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PhoneLoginActivity
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.start.StartActivity
import stubs.server.ClinicServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
/**
 * Issue 4 through the app's own screens as it starts them: registration (short phone, wrong code), the clinic's approval, the
 * welcome; the PIN (create, lock after the timeout, wrong PIN, unlock, forgot PIN); a refused stored token leading to the password
 * page (wrong password, forgot password through a code). One flow: each step stands on the account the one before made.
 */
class AuthTest {
    companion object {
        const val PHONE = "9001234567"
        const val PIN = "1357"
        var server: ClinicServer? = null
        @BeforeClass @JvmStatic fun s() { server = Screens.server() }
        @AfterClass @JvmStatic fun t() { server?.stop() }
    }

    fun idle(ms: Long) { repeat((ms / 250).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); Thread.sleep(200) } }

    fun roots(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val inst = wmg.getMethod("getInstance").invoke(null)
        val f = wmg.getDeclaredField("mViews"); f.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        return ArrayList(f.get(inst) as List<View>)
    }

    fun allNodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun node(n: SemanticsNode) { out += n; n.children.forEach(::node) }
        fun view(v: View) {
            if (v is ViewRootForTest) node(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) view(v.getChildAt(i))
        }
        roots().forEach(::view)
        return out
    }

    fun texts(): List<String> = allNodes().flatMap { n ->
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[edit:$it]" })
    }

    fun sees(text: String) = assertTrue("no '$text' in ${texts()} / toast ${ShadowToast.getTextOfLatestToast()}",
        texts().any { text in it } || ShadowToast.getTextOfLatestToast()?.contains(text) == true)

    fun click(text: String) {
        var n: SemanticsNode? = allNodes().lastOrNull { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }
            ?: error("no node '$text'")
        fun desc(x: SemanticsNode): SemanticsNode? = if (x.config.getOrNull(SemanticsActions.OnClick) != null) x else x.children.firstNotNullOfOrNull { desc(it) }
        var target: SemanticsNode? = null
        while (n != null && target == null) { target = desc(n); n = n.parent }
        target!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    fun setText(index: Int, value: String) {
        val eds = allNodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        (if (index < 0) eds[eds.size + index] else eds[index]).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    }

    fun launch(intent: Intent): ActivityController<Activity> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    fun next(): Intent? = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity

    @Test
    fun registerLockWithPinAndLogInAgainWithThePassword() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val start = launch(Intent(app, StartActivity::class.java))
        idle(5000)
        val login = next()!!
        assertEquals(PhoneLoginActivity::class.java.name, login.component!!.className)
        start.pause().stop().destroy()
        val lc = launch(login)
        idle(2000)
        // a phone number of the wrong length
        setText(0, "90012"); idle(500)
        click("Получить код в СМС"); idle(1000)
        sees("Проверьте корректность номера телефона")
        // the one-time code: a wrong one refused, the right one accepted
        setText(0, PHONE); idle(500)
        click("Получить код в СМС"); idle(2000)
        val code = server!!.lastCode(PHONE)!!
        setText(-1, if (code == "1111") "2222" else "1111"); idle(2000)
        sees("Неверный код подтверждения")
        setText(-1, code); idle(3000)
        click("Далее"); idle(3000)
        // personal data, the PIN, the clinic's approval, the welcome
        setText(0, "Иванов"); setText(1, "Иван"); setText(2, "Иванович"); setText(3, "01011990"); idle(500)
        click("Мужской"); idle(300)
        click("Соглашаюсь на обработку персональных данных"); idle(300)
        click("Подтвердить"); idle(3000)
        sees("Придумайте PIN-код")
        repeat(2) { PIN.forEach { click(it.toString()); idle(300) }; idle(1500) }
        var checker: Intent? = null
        while (true) checker = shadowOf(app).nextStartedService ?: break
        val svc = Robolectric.buildService(AuthorizationCheckerService::class.java, checker).create().startCommand(0, 1)
        repeat(30) { idle(500); Thread.sleep(400) }
        idle(6000)
        val main = next()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        lc.pause().stop().destroy()
        // the PIN lock comes back after the timeout; a wrong PIN is refused, the right one unlocks
        val mc = launch(main)
        idle(4000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4)); idle(1500)
        sees("Введите PIN-код")
        "2468".forEach { click(it.toString()); idle(300) }; idle(1500)
        sees("Неверный PIN-код")
        PIN.forEach { click(it.toString()); idle(300) }; idle(1500)
        assertTrue(texts().none { "Введите PIN-код" in it })
        // forgot PIN: the account's password removes the PIN and a new one is made
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4)); idle(1500)
        click("Забыли пароль?"); idle(1500)
        setText(-1, "wrongpass"); idle(300); click("Подтвердить"); idle(1500)
        sees("Неверный пароль")
        setText(-1, server!!.password(PHONE)!!); idle(300); click("Подтвердить"); idle(2500)
        sees("Придумайте PIN-код")
        mc.pause().stop().destroy()
        // the stored token and password refused: the start leads to the password page
        val am = android.accounts.AccountManager.get(app)
        am.setPassword(am.getAccountsByType(app.getString(R.string.account_type)).first(), "000000")
        ApplicationDataManager.getInstance(app).authManager.setToken("bad")
        val s2 = launch(Intent(app, StartActivity::class.java))
        idle(8000)
        setText(-1, "111111"); idle(300); click("Далее"); idle(3000)
        sees("Неверный логин или пароль")
        // forgot password: a code sets a new one and the app goes on to the main activity
        click("Я забыл пароль"); idle(1000)
        click("ДА"); idle(3000)
        setText(-1, server!!.lastCode(PHONE)!!); idle(4000)
        click("Далее"); idle(6000)
        assertEquals(MainActivity::class.java.name, next()?.component?.className)
        s2.pause().stop().destroy()
        svc.destroy()
    }

    @Test
    fun aRefusedTokenIsRenewedWithTheStoredPasswordAndTheStartGoesOn() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        SignedIn.register(server!!)
        val auth = ApplicationDataManager.getInstance(app).authManager
        auth.setToken("expired")
        val start = launch(Intent(app, StartActivity::class.java))
        idle(8000)
        assertEquals(MainActivity::class.java.name, generateSequence { next() }.lastOrNull()?.component?.className)
        assertTrue(auth.token != "expired")
        start.pause().stop().destroy()
    }

    @Test
    fun aFamilyProfileNotYetApprovedShowsTheWaitingSheetWhenChosen() {
        val main = SignedIn.start(server!!)
        val member = UserDataModel()
        member.Surname = "Иванова"; member.Name = "Мария"; member.Patronymic = "Ивановна"; member.Birthdate = "2015-05-05"; member.Gender = "F"; member.Role = FamilyRole.Other.type
        // what the add-profile page hands on: the member added, its waiting sheet shown, then closed
        ViewModelProvider(main)[UserDataViewModel::class.java].addFamilyMember(member)
        click("К врачу"); idle(2000)
        click("Ожидает подтверждения клиникой"); idle(2000)
        sees("Запрос на авторизацию отправлен в медицинский центр")
    }

    @Test
    fun theFingerprintUnlocksWhereTheDeviceHasOne() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true); setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        SignedIn.register(server!!)
        launch(Intent(app, MainActivity::class.java).putExtra(StartActivity.ARG_WELCOME_SHOWN, true))
        idle(3000)
        sees("Введите PIN-код")
        // the keypad's extra button, left of "0"
        val buttons = allNodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        val zero = buttons.indexOfFirst { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "0" } == true }
        buttons[zero - 1].config[SemanticsActions.OnClick].action!!.invoke()
        idle(1500)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle(2000)
        assertTrue(texts().toString(), texts().none { "Введите PIN-код" in it })
    }
}
