/*
 * Robolectric tests of the signed-in profile screens that drive the app only through Compose
 * semantics nodes: they find text, tap or type into nodes, and read the outcome from the screen,
 * toasts, the activity's view models, the local database or the ClinicServer stub. ProfileUi adds
 * the lookups these screens need: input fields in order, the control after a label, a content
 * description, and the SMS code field. Each test gets a new server and a signed-in MainActivity in
 * start(), and stop() closes both. Under NAME_ASCENDING the two "user…" tests sort after every
 * other name here, which starts with c, d, e, f, i or p.
 */
package ru.jalnezo.mercurymed

import android.app.Activity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicAuthViewModel
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.start.StartActivity
import stubs.server.ClinicServer

/** Screen helpers of the profile and taxation/questionnaire tests: typing, tapping by neighbourhood. */
internal object ProfileUi {
    /** The text fields that accept input, in screen order. */
    fun fields(a: Activity) = SignedIn.nodes(a).filter { it.config.getOrNull(SemanticsActions.SetText) != null }

    /**
     * Runs the node's SetText action with the whole value, so the field's old content is replaced
     * rather than appended to, then lets the app run 300 ms so it recomposes; a node without
     * SetText throws.
     */
    fun type(n: SemanticsNode, value: String) {
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        Screens.run(300)
    }

    /** Taps the first clickable on screen (not a text field) that follows the node showing [anchor]. */
    fun clickAfter(a: Activity, anchor: String) {
        // Only nodes with non-empty bounds count, so both the anchor and the control found after
        // it are ones a finger could reach, in the order SignedIn.nodes gives them.
        val all = SignedIn.nodes(a).filter(::onScreen)
        // The anchor must show exactly this text, not merely contain it; check fails with every
        // text on screen listed.
        val i = all.indexOfFirst { showsIn(it, anchor) }
        check(i >= 0) { "no '$anchor' on screen: ${Screens.texts(a)}" }
        // Text fields are skipped, so a field sitting between the label and its button is not
        // taken; first throws if nothing clickable follows the anchor.
        tap(a, all.drop(i + 1).first { it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsProperties.EditableText) == null }, 700)
    }

    fun clickDescription(a: Activity, description: String) {
        // The content description is a list, and any entry containing the substring matches; the
        // first such node in node order is tapped, and a missing one throws.
        tap(a, SignedIn.nodes(a).first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.any { d -> description in d } == true }, 700)
    }

    /** Types the code into the code dialog (PhoneConfirmDialog). */
    fun code(a: Activity, code: String) = type(SignedIn.nodes(a).last { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Введите код из смс-сообщения") == true }, code)

    /** Adds a family member through the app's model and has the clinic approve it as the app's checker service does. */
    fun approvedMember(a: Activity): Int {
        // The member's details are fixed, and currentPatientAndMainUserAreSwitched later picks her
        // by the name "Иванова Мария Ивановна".
        val user = UserDataModel()
        user.Surname = "Иванова"; user.Name = "Мария"; user.Patronymic = "Ивановна"; user.Birthdate = "2015-02-01"; user.Gender = "W"
        user.Role = FamilyRole.Other.type
        // The model returns the new member's patient id, which the clinic authorisation and the
        // polling below both use.
        val id = userModel(a).addFamilyMember(user)
        val clinicId = DataPathDefault.clinicIdLoadFromXml(a)
        ClinicAuthViewModel(a.application).start(clinicId, id)
        Screens.run(1000)
        // The service is created and sent one start command, the way the system would start it, so
        // it can carry the clinic's approval into the local database.
        val service = Robolectric.buildService(AuthorizationCheckerService::class.java).create().startCommand(0, 1)
        val db = ApplicationDataManager.getInstance(a).database
        // Waits up to 40 s of real time, running the app 500 ms per round, until the database
        // records the member as registered in the clinic; the id is returned either way.
        val until = System.currentTimeMillis() + 40_000
        while (!db.isRegisteredInClinic(clinicId, id) && System.currentTimeMillis() < until) Screens.run(500)
        service.destroy()
        // update() reloads the model, so its user lists include the member before the test opens
        // any screen.
        userModel(a).update()
        return id
    }

    /**
     * ViewModelProvider keyed on the activity returns the same UserDataViewModel instance the
     * app's screens use, so its values match what is shown; an activity that is not a
     * ComponentActivity fails the cast.
     */
    fun userModel(a: Activity) = ViewModelProvider(a as androidx.activity.ComponentActivity)[UserDataViewModel::class.java]
}

/** The profile — pages, e-mail, documents, contract, EGISZ, DMS, family, users, logout and deletion. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
// leaving the app (logout, deletion) unsettles the next tests' start in this JVM: those two run last
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
class ProfileTest {
    private lateinit var server: ClinicServer
    private lateinit var a: MainActivity

    @Before
    fun start() {
        // A new stub server per test, so codes, orders and stored data from an earlier test are
        // not seen.
        server = Screens.server()
        // The PIN lock's timeout is set before SignedIn.start, so the app starts with this value.
        ru.jalnezo.simedpatientcommon.pinlock.PinLockManager.getInstance(androidx.test.core.app.ApplicationProvider.getApplicationContext()).timeout = 600_000
        a = SignedIn.start(server)
    }

    @After
    fun stop() = SignedIn.stop(server)

    private fun openProfile() {
        // Opens the page from the side menu and waits up to 15 s for its title before returning.
        SignedIn.menu(a, "Профиль")
        shows(a, "Мой профиль")
    }

    private fun openInfo() {
        openProfile()
        // The patient-info page opens from the row showing the signed-in patient's full name,
        // joined with single spaces.
        tap(a, "${SignedIn.SURNAME} ${SignedIn.NAME} ${SignedIn.PATRONYMIC}")
        shows(a, "Документ, удостоверяющий личность")
    }

    @Test
    fun profilePageAndPatientInfo() {
        openProfile()
        assertTrue(showsText(a, "Вы ещё не добавили членов семьи"))
        openInfo()
        val shown = Screens.texts(a)
        // Each expected text only has to appear inside some shown text; on failure the message
        // lists everything on screen.
        assertTrue(shown.toString(), listOf(SignedIn.SURNAME, SignedIn.NAME, SignedIn.PATRONYMIC, "Документ не указан", "Полисы ДМС не добавлены", "Договор не подписан").all { it in shown })
    }

    @Test
    fun emailConfirmationRefusesAWrongCodeThenTakesTheRightOne() {
        openInfo()
        ProfileUi.clickAfter(a, "Электронная почта")
        // The address goes into the field whose placeholder or current text contains this hint.
        typeInto(a, "Введите адрес электронной почты", "ivanov@example.com")
        // A second tap on the control after the label sends the typed address, and the code dialog
        // opens.
        ProfileUi.clickAfter(a, "Электронная почта")
        shows(a, "Введите код, отправленный на указанную электронную почту")
        val code = server.lastCode("ivanov@example.com")!!
        // A code that is surely wrong: "1111" when the real one is "0000", otherwise "0000"; for
        // example, a real code of "4821" is answered with "0000".
        ProfileUi.code(a, if (code == "0000") "1111" else "0000")
        shows(a, "Неверный код подтверждения")
        ProfileUi.code(a, code)
        // The toast text must match in full; waitFor keeps the app running until it appears or the
        // time runs out.
        assertTrue(SignedIn.waitFor { ShadowToast.getTextOfLatestToast() == "Адрес электронной почты подтвержден" })
        assertTrue(SignedIn.waitFor { ProfileUi.userModel(a).currentUser.value?.IsEmailConfirmed == true })
    }

    @Test
    fun expiredEmailCodeAsksForANewOne() {
        // The stored e-mail is unconfirmed and its timestamp, in Unix seconds, lies 60 s in the
        // past, so the info page opens on the expired-code branch.
        ApplicationDataManager.getInstance(a).database.setUserEmail(SignedIn.patientId, "old@example.com", false, System.currentTimeMillis() / 1000 - 60)
        ProfileUi.userModel(a).update()
        openInfo()
        ProfileUi.clickAfter(a, "Электронная почта")
        shows(a, "Срок действия кода подтверждения истек")
        tap(a, "Запросить новый код")
        // Passes once the server has issued any code for the old address.
        assertTrue(SignedIn.waitFor { server.lastCode("old@example.com") != null })
    }

    @Test
    fun identityDocumentAndSnilsAreSavedThroughTheActionProtocol() {
        openInfo()
        ProfileUi.clickDescription(a, "Изменить паспорт")
        shows(a, "Кем выдан")
        // In the form's field order: series, number, issue date typed as digits ("01022010" is 1
        // Feb 2010), issuer, department code, and an 11-digit number; zip stops at the shorter
        // list.
        val values = listOf("1234", "567890", "01022010", "ОВД района", "770001", "11223344595")
        ProfileUi.fields(a).zip(values).forEach { (f, v) -> ProfileUi.type(f, v) }
        tap(a, "Сохранить")
        // The saved document is shown formatted: the date typed as "01022010" appears as
        // "01.02.2010", and the code goes in brackets.
        shows(a, "1234 567890, выдан 01.02.2010 ОВД района (770001)")
        // The last typed value is read back as the model's currentUserIIAN.
        assertEquals("11223344595", ProfileUi.userModel(a).currentUserIIAN.value)
    }

    @Test
    fun identityDocumentRefusedByTheClinicShowsItsMessage() {
        openInfo()
        ProfileUi.clickDescription(a, "Изменить паспорт")
        shows(a, "Кем выдан")
        // Only the first five fields are filled; an issue date in 1985 brings back the message
        // shown below.
        ProfileUi.fields(a).zip(listOf("1234", "567890", "01021985", "ОВД района", "770001")).forEach { (f, v) -> ProfileUi.type(f, v) }
        tap(a, "Сохранить")
        shows(a, "Дата выдачи документа раньше даты рождения пациента")
    }

    @Test
    fun egiszConsentThenRefusalAreSignedWithTheCode() {
        SignedIn.passport(a)
        openInfo()
        tap(a, "Подписать договор")
        shows(a, "Подпишите пакет документов")
        // After tapping "Подписать", the app runs 2 s so the code request reaches the server
        // before lastCode reads it.
        tap(a, "Подписать")
        Screens.run(2000)
        ProfileUi.code(a, server.lastCode(SignedIn.phone)!!)
        // Runs twice in order: first consent, then refusal. Each round signs with a new SMS code
        // and waits for its own confirmation text.
        for ((button, done) in listOf("Дать согласие" to "Оформлено согласие", "Отказаться" to "Оформлен отказ")) {
            shows(a, button, 20000)
            tap(a, button)
            tap(a, "ПРОДОЛЖИТЬ")
            shows(a, "Подписать")
            // "Подписать" asks for a new code: it waits out the last one's countdown
            assertTrue(SignedIn.waitFor(60_000) { !showsText(a, "Запрос следующего кода возможен") })
            tap(a, "Подписать")
            Screens.run(2000)
            ProfileUi.code(a, server.lastCode(SignedIn.phone)!!)
            shows(a, done, 20000)
        }
    }

    @Test
    fun contractIsSignedWithTheCodeAndItsPdfShown() {
        SignedIn.passport(a)
        openInfo()
        tap(a, "Подписать договор")
        shows(a, "Подпишите пакет документов")
        tap(a, "Подписать")
        Screens.run(2000)
        ProfileUi.code(a, server.lastCode(SignedIn.phone)!!)
        // Signing can take a while, so the button is awaited for up to 20 s.
        shows(a, "Показать договор", 20000)
        tap(a, "Показать договор")
        Screens.run(3000)
        // The document model is activity-scoped, so this is the file the contract screen loaded.
        val file = ViewModelProvider(a)[DocumentViewModel::class.java].file.value
        // A PDF file starts with the four bytes "%PDF", so this checks the file's kind without
        // parsing it.
        assertEquals("%PDF", file!!.readBytes().take(4).toByteArray().decodeToString())
    }

    @Test
    fun dmsPolicyIsRefusedWithoutCompanyOrWithBadDatesThenAddedAndViewed() {
        openInfo()
        ProfileUi.clickAfter(a, "Полисы ДМС")
        shows(a, "Добавление полиса ДМС")
        // An empty form is refused with a toast before anything reaches the server.
        tap(a, "Сохранить")
        assertEquals("Проверьте корректность введенных данных", ShadowToast.getTextOfLatestToast())
        tap(a, "Выберите страховую компанию")
        tap(a, "АО «СОГАЗ»")
        // The company picker adds no input field, so the last three fields are number, start date
        // and end date in screen order.
        val (number, begin, end) = ProfileUi.fields(a).takeLast(3)
        ProfileUi.type(number, "AB123456")
        ProfileUi.type(begin, "01012024")
        // Day 32 of month 13 is no date, so saving is refused again.
        ProfileUi.type(end, "32132030")
        // Clears the earlier toast, so the next assertion can only pass on a new one.
        ShadowToast.reset()
        tap(a, "Сохранить")
        assertEquals("Проверьте корректность введенных данных", ShadowToast.getTextOfLatestToast())
        // The end date is corrected to 31 Dec 2030.
        ProfileUi.type(ProfileUi.fields(a).last(), "31122030")
        // a photo stands in for the number: the number cleared, a photo picked from the gallery
        ProfileUi.type(ProfileUi.fields(a).takeLast(3).first(), "")
        ProfileUi.clickAfter(a, "Прикрепить фотографию полиса")
        tap(a, "Выбрать фото")
        // An 8×8 PNG is written to the cache and returned as the result of the activity the app
        // started for a result, the way a gallery answers.
        val png = java.io.File(a.cacheDir, "policy.png")
        png.outputStream().use { android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(png)))
        // The hint disappears once the picked photo is taken in.
        assertTrue(SignedIn.waitFor { !showsText(a, "Вы можете добавить фото") })
        tap(a, "Сохранить")
        shows(a, "Полисы ДМС")
        shows(a, "Срок действия")
        // The server must hold exactly one photo for the patient's barcode, Base64-encoded; the
        // width of the decoded image (8) shows the picture arrived intact.
        val photo = android.util.Base64.decode(server.dmsPhotos(SignedIn.barcode).single(), android.util.Base64.DEFAULT)
        assertEquals(8, android.graphics.BitmapFactory.decodeByteArray(photo, 0, photo.size).width)
        tap(a, "АО «СОГАЗ»")
        shows(a, "Полис ДМС")
        // The saved policy opens read-only: no node accepts text.
        assertTrue(ProfileUi.fields(a).isEmpty())
    }

    @Test
    fun dmsPolicyRefusedByTheClinicShowsTheRefusalAndIsDeleted() {
        openInfo()
        ProfileUi.clickAfter(a, "Полисы ДМС")
        shows(a, "Добавление полиса ДМС")
        // the list of companies loads with the page: till then the field ignores taps, as it would a user's
        assertTrue(SignedIn.waitFor { tap(a, "Выберите страховую компанию"); showsText(a, "АО «СОГАЗ»") })
        tap(a, "АО «СОГАЗ»")
        // The policy ran from 1 Jan 2020 to 31 Dec 2020, which leads to the refusal asserted
        // below.
        ProfileUi.fields(a).takeLast(3).zip(listOf("CD654321", "01012020", "31122020")).forEach { (f, v) -> ProfileUi.type(f, v) }
        tap(a, "Сохранить")
        // The clinic's answer can take up to 30 s.
        shows(a, "отклонен медицинским центром", 30000)
        assertShows(a, "истёк срок действия")
        // a refused policy may be deleted: the header's delete button, then its confirmation
        ProfileUi.clickAfter(a, "Добавление полиса ДМС")
        tap(a, "ДА")
        shows(a, "Полисы ДМС не добавлены")
        // Deletion also clears the policy from the local database, not only from the screen.
        assertTrue(ApplicationDataManager.getInstance(a).database.getDMSPolicies(SignedIn.patientId).isEmpty())
    }

    @Test
    fun familyMemberIsAddedThroughTheFormAfterItsPersonalDataAgreement() {
        openProfile()
        ProfileUi.clickAfter(a, "Моя семья")
        shows(a, "Соглашаюсь на обработку")
        // Each field is found by its placeholder text; the date is typed as digits, so "01022015"
        // is 1 Feb 2015.
        listOf("Фамилия" to "Петрова", "Имя" to "Анна", "Отчество" to "Сергеевна", "Дата рождения" to "01022015").forEach { (f, v) -> typeInto(a, f, v) }
        // the finger on the words "Нет отчества" beside the check box: the patronymic typed is dropped
        tap(a, "Нет отчества")
        // a tap on the link "персональных данных" opens the agreement for these data; accepting it ticks the consent
        val link = SignedIn.nodes(a).first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> "Соглашаюсь на обработку" in t.text } == true }
        // GetTextLayoutResult fills the given list with the text's layout; its first entry is the
        // one taken.
        val layout = mutableListOf<androidx.compose.ui.text.TextLayoutResult>().also { link.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(it) }.first()
        // The character 3 places into "персональных" lies surely inside the link; its box's
        // centre, moved by the node's top-left in the window, gives window coordinates for the
        // touch.
        val at = link.boundsInWindow.topLeft + layout.getBoundingBox(layout.layoutInput.text.indexOf("персональных") + 3).center
        // A raw touch reaches the link inside the text, which has no click action of its own.
        touch(a, at.x, at.y)
        // Counts nodes showing exactly "Подтвердить": 2 while the agreement is open over the form,
        // 1 once it has been accepted and closed.
        fun confirms() = SignedIn.nodes(a).count { showsIn(it, "Подтвердить") }
        assertTrue(SignedIn.waitFor { confirms() == 2 })
        tap(a, "Подтвердить")
        assertTrue(SignedIn.waitFor { confirms() == 1 })
        // Accepting the agreement is what ticks the consent box; the test never taps the box
        // itself.
        assertEquals(ToggleableState.On, checkBoxBeside(a, "Соглашаюсь на обработку").config[SemanticsProperties.ToggleableState])
        tap(a, "Подтвердить")
        shows(a, "Петрова Анна")
        // single fails if no user named Анна was saved, or if more than one was.
        val anna = ProfileUi.userModel(a).users.value.single { it.Name == "Анна" }
        // orEmpty treats a null patronymic as empty, so either way passes, because "Нет отчества"
        // was ticked.
        assertEquals("", anna.Patronymic.orEmpty())
        // one born two days later is another person
        assertNotEquals(anna, anna.clone().also { it.Birthdate = "2015-02-03" })
    }

    @Test
    fun currentPatientAndMainUserAreSwitched() {
        // The member is already approved by the clinic here, so both pickers below offer her.
        val member = ProfileUi.approvedMember(a)
        SignedIn.menu(a, "Анкеты")
        shows(a, "Анкета здоровья")
        tap(a, "ИИ")
        shows(a, "Выберите пациента")
        tap(a, "Иванова Мария Ивановна")
        Screens.run(1500)
        // Choosing her on the questionnaires page makes her the active patient.
        assertEquals(member, ProfileUi.userModel(a).activeUser.value!!.PatientId)
        openProfile()
        tap(a, "ИИ")
        shows(a, "Выберите основного пользователя")
        tap(a, "Иванова Мария Ивановна")
        Screens.run(1500)
        // Choosing her on the profile page makes her the main user, a separate value from the
        // active one.
        assertEquals(member, ProfileUi.userModel(a).mainUser.value!!.PatientId)
    }

    @Test
    fun userLogsOutBackToTheStart() {
        openProfile()
        ProfileUi.clickDescription(a, "Log out")
        shows(a, "Выход из профиля")
        tap(a, "ДА")
        Screens.run(1000)
        // Logging out starts StartActivity, and the local database keeps no main user.
        assertEquals(StartActivity::class.java.name, Screens.nextStarted()?.component?.className)
        assertNull(ApplicationDataManager.getInstance(a).database.mainUser)
    }

    @Test
    fun userProfileIsDeletedWithItsCodeAfterAWrongOne() {
        openProfile()
        tap(a, "Удалить профиль")
        tap(a, "Удалить")
        Screens.run(2000)
        val code = server.lastCode(SignedIn.phone)!!
        // The same sure-wrong code as in the e-mail test: "1111" if the real code is "0000",
        // otherwise "0000".
        ProfileUi.code(a, if (code == "0000") "1111" else "0000")
        shows(a, "Неверный код подтверждения")
        ProfileUi.code(a, code)
        Screens.run(3000)
        // After deletion the server holds no password for the phone, and the app returns to
        // StartActivity.
        assertNull(server.password(SignedIn.phone))
        assertEquals(StartActivity::class.java.name, Screens.nextStarted()?.component?.className)
    }
}
