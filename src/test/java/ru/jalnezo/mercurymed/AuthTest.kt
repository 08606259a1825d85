package ru.jalnezo.mercurymed

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import androidx.compose.ui.semantics.SemanticsActions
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
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountAuthenticator
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils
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
 * Sign-up and sign-in through the app's own screens as it starts them: registration (short phone, wrong code), the clinic's approval, the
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

    /** The activity on screen, whose windows the steps read and tap. */
    private lateinit var on: Activity

    private fun <T : Activity> launch(type: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { on = it.get() }

    /** Waits till [text] shows, on screen or in the latest toast. */
    fun sees(text: String) = assertTrue("no '$text' in ${Screens.texts(on)} / toast ${ShadowToast.getTextOfLatestToast()}",
        SignedIn.waitFor { showsText(on, text) || ShadowToast.getTextOfLatestToast()?.contains(text) == true })

    fun tap(text: String, ms: Long = 300) = tap(on, text, ms)

    fun setText(index: Int, value: String) {
        val eds = SignedIn.nodes(on).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        (if (index < 0) eds[eds.size + index] else eds[index]).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    }

    @Test
    fun registerLockWithPinAndLogInAgainWithThePassword() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val start = launch(StartActivity::class.java, Intent(app, StartActivity::class.java))
        val login = Screens.nextStarted(20_000)!!
        assertEquals(PhoneLoginActivity::class.java.name, login.component!!.className)
        start.pause().stop().destroy()
        val lc = launch(PhoneLoginActivity::class.java, login)
        Screens.run(2000)
        // a phone number of the wrong length
        setText(0, "90012"); Screens.run(500)
        tap("Получить код в СМС", 1000)
        sees("Проверьте корректность номера телефона")
        // the number pasted with its leading 8 (the field's text set in one step) keeps its last ten digits
        setText(0, "8$PHONE"); Screens.run(500)
        tap("Получить код в СМС", 2000)
        assertTrue("no code sent to $PHONE", SignedIn.waitFor { server!!.lastCode(PHONE) != null })
        // the one-time code: a wrong one refused, the right one accepted
        val code = server!!.lastCode(PHONE)!!
        setText(-1, if (code == "1111") "2222" else "1111"); Screens.run(2000)
        sees("Неверный код подтверждения")
        setText(-1, code); Screens.run(3000)
        tap("Далее", 3000)
        // personal data, the PIN, the clinic's approval, the welcome
        setText(0, "Иванов"); setText(1, "Иван"); setText(2, "Иванович"); setText(3, "01011990"); Screens.run(500)
        tap("Мужской", 300)
        // "Подтвердить" stays disabled till the consent's check box is ticked
        tap(on, checkBoxBeside(on, "Соглашаюсь на обработку персональных данных"), 300)
        tap("Подтвердить", 3000)
        sees("Придумайте PIN-код")
        repeat(2) { PIN.forEach { tap(it.toString()) }; Screens.run(1500) }
        var checker: Intent? = null
        while (true) checker = shadowOf(app).nextStartedService ?: break
        val svc = Robolectric.buildService(AuthorizationCheckerService::class.java, checker).create().startCommand(0, 1)
        val main = Screens.nextStarted(40_000)!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        lc.pause().stop().destroy()
        // the PIN lock comes back after the timeout; a wrong PIN is refused, the right one unlocks
        val mc = launch(MainActivity::class.java, main)
        Screens.run(4000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4)); Screens.run(1500)
        sees("Введите PIN-код")
        "2468".forEach { tap(it.toString()) }; Screens.run(1500)
        sees("Неверный PIN-код")
        PIN.forEach { tap(it.toString()) }; Screens.run(1500)
        assertTrue(!showsText(on, "Введите PIN-код"))
        // forgot PIN: the account's password removes the PIN and a new one is made
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4)); Screens.run(1500)
        tap("Забыли пароль?", 1500)
        setText(-1, "wrongpass"); Screens.run(300); tap("Подтвердить", 1500)
        sees("Неверный пароль")
        setText(-1, server!!.password(PHONE)!!); Screens.run(300); tap("Подтвердить", 2500)
        sees("Придумайте PIN-код")
        mc.pause().stop().destroy()
        // the stored token and password refused: the start leads to the password page
        val am = android.accounts.AccountManager.get(app)
        am.setPassword(am.getAccountsByType(app.getString(R.string.account_type)).first(), "000000")
        ApplicationDataManager.getInstance(app).authManager.setToken("bad")
        val s2 = launch(StartActivity::class.java, Intent(app, StartActivity::class.java))
        sees("Введите пароль")
        setText(-1, "111111"); Screens.run(300); tap("Далее", 3000)
        sees("Неверный логин или пароль")
        // forgot password: a code sets a new one and the app goes on to the main activity
        tap("Я забыл пароль", 1000)
        tap("ДА", 3000)
        setText(-1, server!!.lastCode(PHONE)!!); Screens.run(4000)
        tap("Далее", 6000)
        assertEquals(MainActivity::class.java.name, Screens.nextStarted(20_000)?.component?.className)
        s2.pause().stop().destroy()
        svc.destroy()
    }

    @Test
    fun aRefusedTokenIsRenewedWithTheStoredPasswordAndTheStartGoesOn() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        SignedIn.register(server!!)
        val auth = ApplicationDataManager.getInstance(app).authManager
        auth.setToken("expired")
        val start = launch(StartActivity::class.java, Intent(app, StartActivity::class.java))
        assertTrue(SignedIn.waitFor { generateSequence { Screens.nextStarted() }.any { it.component?.className == MainActivity::class.java.name } })
        assertTrue(auth.token != "expired")
        start.pause().stop().destroy()
    }

    @Test
    fun theAccountAnswersAnErrorWhenNoTokenCanBeHad() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        SignedIn.register(server!!)
        val am = AccountManager.get(app)
        val account = am.getAccountsByType(app.getString(R.string.account_type)).single()
        // no token stored, and the password the refresh sends is refused
        am.invalidateAuthToken(account.type, am.peekAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE))
        am.setPassword(account, "wrong")
        Thread.sleep(1100) // past the refresh's throttle
        val response = AccountAuthenticatorResponse(Parcel.obtain().apply { writeStrongBinder(null); setDataPosition(0) })
        val reply = AccountAuthenticator(app).getAuthToken(response, account, AccountUtils.AUTH_TOKEN_TYPE, Bundle())
        assertTrue("$reply", reply?.containsKey(AccountManager.KEY_ERROR_CODE) == true && reply.getString(AccountManager.KEY_AUTHTOKEN) == null)
    }

    @Test
    fun aFamilyProfileNotYetApprovedShowsTheWaitingSheetWhenChosen() {
        val main = SignedIn.start(server!!)
        on = main
        val member = UserDataModel()
        member.Surname = "Иванова"; member.Name = "Мария"; member.Patronymic = "Ивановна"; member.Birthdate = "2015-05-05"; member.Gender = "F"; member.Role = FamilyRole.Other.type
        // what the add-profile page hands on: the member added, its waiting sheet shown, then closed
        ViewModelProvider(main)[UserDataViewModel::class.java].addFamilyMember(member)
        tap("К врачу", 2000)
        tap("Ожидает подтверждения клиникой", 2000)
        sees("Запрос на авторизацию отправлен в медицинский центр")
    }

    @Test
    fun theFingerprintUnlocksWhereTheDeviceHasOne() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true); setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        SignedIn.register(server!!)
        launch(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(StartActivity.ARG_WELCOME_SHOWN, true))
        Screens.run(3000)
        sees("Введите PIN-код")
        // the keypad's extra button, left of "0"
        val buttons = SignedIn.nodes(on).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        tap(on, buttons[buttons.indexOfFirst { showsIn(it, "0") } - 1])
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Screens.run(2000)
        assertTrue(Screens.texts(on).toString(), !showsText(on, "Введите PIN-код"))
    }
}
