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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.start.StartActivity
import stubs.server.ClinicServer

/** Screen helpers of the profile and taxation/questionnaire tests: texts of every window, typing, clicking by neighbourhood. */
internal object ProfileUi {
    fun shown(a: Activity): List<String> = SignedIn.nodes(a).flatMap { n ->
        listOfNotNull(n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }, n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    fun has(a: Activity, text: String) = shown(a).any { text in it }

    /** Lets the app run until [text] shows (at most [ms]); true if it did. */
    fun waitFor(a: Activity, text: String, ms: Long = 15000): Boolean {
        val until = System.currentTimeMillis() + ms
        while (!has(a, text) && System.currentTimeMillis() < until) Screens.run(500)
        return has(a, text)
    }

    /** The text fields that accept input, in screen order. */
    fun fields(a: Activity) = SignedIn.nodes(a).filter { it.config.getOrNull(SemanticsActions.SetText) != null }

    fun type(n: SemanticsNode, value: String) {
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        Screens.run(300)
    }

    fun clickNode(n: SemanticsNode) {
        n.config[SemanticsActions.OnClick].action!!.invoke()
        Screens.run(700)
    }

    /** Clicks the first clickable (not a text field) that follows the node showing [anchor]. */
    fun clickAfter(a: Activity, anchor: String) {
        val all = SignedIn.nodes(a)
        val i = all.indexOfFirst { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { t -> t.text } == anchor }
        check(i >= 0) { "no '$anchor' on screen: ${shown(a)}" }
        clickNode(all.drop(i + 1).first { it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsProperties.EditableText) == null })
    }

    fun clickDescription(a: Activity, description: String) {
        var n: SemanticsNode? = SignedIn.nodes(a).first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.any { d -> description in d } == true }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        clickNode(n!!)
    }

    fun click(a: Activity, text: String) {
        SignedIn.click(a, text)
        Screens.run(700)
    }

    /** Types the code into the code dialog (PhoneConfirmDialog). */
    fun code(a: Activity, code: String) = type(SignedIn.nodes(a).last { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Введите код из смс-сообщения") == true }, code)

    /** Adds a family member through the app's model and has the clinic approve it as the app's checker service does. */
    fun approvedMember(a: Activity): Int {
        val user = UserDataModel()
        user.Surname = "Иванова"; user.Name = "Мария"; user.Patronymic = "Ивановна"; user.Birthdate = "2015-02-01"; user.Gender = "W"
        user.Role = FamilyRole.Other.type
        val id = userModel(a).addFamilyMember(user)
        val clinicId = DataPathDefault.clinicIdLoadFromXml(a)
        ClinicAuthViewModel(a.application).start(clinicId, id)
        Screens.run(1000)
        val service = Robolectric.buildService(AuthorizationCheckerService::class.java).create().startCommand(0, 1)
        val db = ApplicationDataManager.getInstance(a).database
        val until = System.currentTimeMillis() + 40_000
        while (!db.isRegisteredInClinic(clinicId, id) && System.currentTimeMillis() < until) Screens.run(500)
        service.destroy()
        userModel(a).update()
        return id
    }

    /** Opens the drop-down whose field shows [text] through its anchor's click action, as a tap on it does. */
    fun tapText(a: Activity, text: String, first: Boolean = false) {
        val all = SignedIn.nodes(a).filter { n -> listOfNotNull(n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }, n.config.getOrNull(SemanticsProperties.EditableText)?.text).contains(text) }
        var n: SemanticsNode? = if (first) all.first() else all.last()
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        clickNode(n!!)
    }

    fun userModel(a: Activity) = ViewModelProvider(a as androidx.activity.ComponentActivity)[UserDataViewModel::class.java]

    /** Saves a passport for the signed-in patient through the app's document model and waits for the clinic's answer. */
    fun passport(a: Activity) {
        val docs = ViewModelProvider(a as androidx.activity.ComponentActivity)[IdentityDocumentViewModel::class.java]
        docs.setCurrentUser(SignedIn.patientId)
        docs.setIdentityDocument(IdentityDocument(21, "", "1234", "567890", "01.02.2010", "ОВД района", "770001"), "")
        Screens.run(5000)
    }
}

/** Issue 10: the profile — pages, e-mail, documents, contract, EGISZ, DMS, family, users, logout and deletion. */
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
        server = Screens.server()
        ru.jalnezo.simedpatientcommon.pinlock.PinLockManager.getInstance(androidx.test.core.app.ApplicationProvider.getApplicationContext()).timeout = 600_000
        a = SignedIn.start(server)
    }

    @After
    fun stop() = SignedIn.stop(server)

    private fun openProfile() {
        ProfileUi.click(a, "Профиль")
        assertTrue(ProfileUi.waitFor(a, "Мой профиль"))
    }

    private fun openInfo() {
        openProfile()
        ProfileUi.click(a, "${SignedIn.SURNAME} ${SignedIn.NAME} ${SignedIn.PATRONYMIC}")
        assertTrue(ProfileUi.waitFor(a, "Документ, удостоверяющий личность"))
    }

    @Test
    fun profilePageAndPatientInfo() {
        openProfile()
        assertTrue(ProfileUi.has(a, "Вы ещё не добавили членов семьи"))
        openInfo()
        val shown = ProfileUi.shown(a)
        assertTrue(shown.toString(), listOf(SignedIn.SURNAME, SignedIn.NAME, SignedIn.PATRONYMIC, "Документ не указан", "Полисы ДМС не добавлены", "Договор не подписан").all { it in shown })
    }

    @Test
    fun emailConfirmationRefusesAWrongCodeThenTakesTheRightOne() {
        openInfo()
        ProfileUi.clickAfter(a, "Электронная почта")
        typeInto(a, "Введите адрес электронной почты", "ivanov@example.com")
        ProfileUi.clickAfter(a, "Электронная почта")
        assertTrue(ProfileUi.shown(a).toString(), ProfileUi.waitFor(a, "Введите код, отправленный на указанную электронную почту"))
        val code = server.lastCode("ivanov@example.com")!!
        ProfileUi.code(a, if (code == "0000") "1111" else "0000")
        assertTrue(ProfileUi.waitFor(a, "Неверный код подтверждения"))
        ProfileUi.code(a, code)
        assertTrue(SignedIn.waitFor { ShadowToast.getTextOfLatestToast() == "Адрес электронной почты подтвержден" })
        assertTrue(SignedIn.waitFor { ProfileUi.userModel(a).currentUser.value?.IsEmailConfirmed == true })
    }

    @Test
    fun expiredEmailCodeAsksForANewOne() {
        ApplicationDataManager.getInstance(a).database.setUserEmail(SignedIn.patientId, "old@example.com", false, System.currentTimeMillis() / 1000 - 60)
        ProfileUi.userModel(a).update()
        openInfo()
        ProfileUi.clickAfter(a, "Электронная почта")
        assertTrue(ProfileUi.waitFor(a, "Срок действия кода подтверждения истек"))
        ProfileUi.click(a, "Запросить новый код")
        Screens.run(3000)
        assertNotNull(server.lastCode("old@example.com"))
    }

    @Test
    fun identityDocumentAndSnilsAreSavedThroughTheActionProtocol() {
        openInfo()
        ProfileUi.clickDescription(a, "Изменить паспорт")
        assertTrue(ProfileUi.waitFor(a, "Кем выдан"))
        val values = listOf("1234", "567890", "01022010", "ОВД района", "770001", "11223344595")
        ProfileUi.fields(a).zip(values).forEach { (f, v) -> ProfileUi.type(f, v) }
        ProfileUi.click(a, "Сохранить")
        assertTrue(ProfileUi.shown(a).toString(), ProfileUi.waitFor(a, "1234 567890, выдан 01.02.2010 ОВД района (770001)"))
        assertEquals("11223344595", ProfileUi.userModel(a).currentUserIIAN.value)
    }

    @Test
    fun identityDocumentRefusedByTheClinicShowsItsMessage() {
        openInfo()
        ProfileUi.clickDescription(a, "Изменить паспорт")
        assertTrue(ProfileUi.waitFor(a, "Кем выдан"))
        ProfileUi.fields(a).zip(listOf("1234", "567890", "01021985", "ОВД района", "770001")).forEach { (f, v) -> ProfileUi.type(f, v) }
        ProfileUi.click(a, "Сохранить")
        assertTrue(ProfileUi.shown(a).toString(), ProfileUi.waitFor(a, "Дата выдачи документа раньше даты рождения пациента"))
    }

    @Test
    fun egiszConsentThenRefusalAreSignedWithTheCode() {
        ProfileUi.passport(a)
        openInfo()
        ProfileUi.click(a, "Подписать договор")
        ProfileUi.click(a, "Подписать")
        Screens.run(2000)
        ProfileUi.code(a, server.lastCode(SignedIn.phone)!!)
        for ((button, done) in listOf("Дать согласие" to "Оформлено согласие", "Отказаться" to "Оформлен отказ")) {
            assertTrue(ProfileUi.shown(a).toString(), ProfileUi.waitFor(a, button, 20000))
            ProfileUi.click(a, button)
            ProfileUi.click(a, "ПРОДОЛЖИТЬ")
            assertTrue(ProfileUi.waitFor(a, "Подписать"))
            ProfileUi.click(a, "Подписать")
            Screens.run(2000)
            ProfileUi.code(a, server.lastCode(SignedIn.phone)!!)
            assertTrue(ProfileUi.shown(a).toString(), ProfileUi.waitFor(a, done, 20000))
        }
    }

    @Test
    fun contractIsSignedWithTheCodeAndItsPdfShown() {
        ProfileUi.passport(a)
        openInfo()
        ProfileUi.click(a, "Подписать договор")
        assertTrue(ProfileUi.waitFor(a, "Подпишите пакет документов"))
        ProfileUi.click(a, "Подписать")
        Screens.run(2000)
        ProfileUi.code(a, server.lastCode(SignedIn.phone)!!)
        assertTrue(ProfileUi.shown(a).toString(), ProfileUi.waitFor(a, "Показать договор", 20000))
        ProfileUi.click(a, "Показать договор")
        Screens.run(3000)
        val file = ViewModelProvider(a)[DocumentViewModel::class.java].file.value
        assertEquals("%PDF", file!!.readBytes().take(4).toByteArray().decodeToString())
    }

    @Test
    fun dmsPolicyIsRefusedWithoutCompanyOrWithBadDatesThenAddedAndViewed() {
        openInfo()
        ProfileUi.clickAfter(a, "Полисы ДМС")
        assertTrue(ProfileUi.waitFor(a, "Добавление полиса ДМС"))
        ProfileUi.click(a, "Сохранить")
        assertEquals("Проверьте корректность введенных данных", ShadowToast.getTextOfLatestToast())
        ProfileUi.tapText(a, "Выберите страховую компанию")
        ProfileUi.click(a, "АО «СОГАЗ»")
        val (number, begin, end) = ProfileUi.fields(a).takeLast(3)
        ProfileUi.type(number, "AB123456")
        ProfileUi.type(begin, "01012024")
        ProfileUi.type(end, "32132030")
        ShadowToast.reset()
        ProfileUi.click(a, "Сохранить")
        assertEquals("Проверьте корректность введенных данных", ShadowToast.getTextOfLatestToast())
        ProfileUi.type(ProfileUi.fields(a).last(), "31122030")
        // a photo stands in for the number: the number cleared, a photo picked from the gallery
        ProfileUi.type(ProfileUi.fields(a).takeLast(3).first(), "")
        ProfileUi.clickAfter(a, "Прикрепить фотографию полиса")
        ProfileUi.click(a, "Выбрать фото")
        val png = java.io.File(a.cacheDir, "policy.png")
        png.outputStream().use { android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(png)))
        assertTrue(SignedIn.waitFor { !ProfileUi.has(a, "Вы можете добавить фото") })
        ProfileUi.click(a, "Сохранить")
        assertTrue(ProfileUi.shown(a).toString(), ProfileUi.waitFor(a, "Полисы ДМС") && ProfileUi.waitFor(a, "Срок действия"))
        val photo = android.util.Base64.decode(server.dmsPhotos(SignedIn.barcode).single(), android.util.Base64.DEFAULT)
        assertEquals(8, android.graphics.BitmapFactory.decodeByteArray(photo, 0, photo.size).width)
        ProfileUi.click(a, "АО «СОГАЗ»")
        assertTrue(ProfileUi.waitFor(a, "Полис ДМС"))
        assertTrue(ProfileUi.fields(a).isEmpty())
    }

    @Test
    fun dmsPolicyRefusedByTheClinicShowsTheRefusalAndIsDeleted() {
        openInfo()
        ProfileUi.clickAfter(a, "Полисы ДМС")
        assertTrue(ProfileUi.waitFor(a, "Добавление полиса ДМС"))
        // the list of companies loads with the page: till then the field ignores taps, as it would a user's
        assertTrue(SignedIn.waitFor { ProfileUi.tapText(a, "Выберите страховую компанию"); ProfileUi.has(a, "АО «СОГАЗ»") })
        ProfileUi.click(a, "АО «СОГАЗ»")
        ProfileUi.fields(a).takeLast(3).zip(listOf("CD654321", "01012020", "31122020")).forEach { (f, v) -> ProfileUi.type(f, v) }
        ProfileUi.click(a, "Сохранить")
        assertTrue(ProfileUi.shown(a).toString(), ProfileUi.waitFor(a, "отклонен медицинским центром", 30000))
        assertShows(a, "истёк срок действия")
        // a refused policy may be deleted: the header's delete button, then its confirmation
        ProfileUi.clickAfter(a, "Добавление полиса ДМС")
        ProfileUi.click(a, "ДА")
        assertTrue(ProfileUi.shown(a).toString(), ProfileUi.waitFor(a, "Полисы ДМС не добавлены"))
        assertTrue(ApplicationDataManager.getInstance(a).database.getDMSPolicies(SignedIn.patientId).isEmpty())
    }

    @Test
    fun familyMemberIsAddedThroughTheFormAfterItsPersonalDataAgreement() {
        openProfile()
        ProfileUi.clickAfter(a, "Моя семья")
        assertTrue(ProfileUi.waitFor(a, "Соглашаюсь на обработку"))
        listOf("Фамилия" to "Петрова", "Имя" to "Анна", "Отчество" to "Сергеевна", "Дата рождения" to "01022015").forEach { (f, v) -> typeInto(a, f, v) }
        // a tap on the link "персональных данных" opens the agreement for these data; accepting it ticks the consent
        val link = SignedIn.nodes(a).first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> "Соглашаюсь на обработку" in t.text } == true }
        val layout = mutableListOf<androidx.compose.ui.text.TextLayoutResult>().also { link.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(it) }.first()
        val at = link.boundsInWindow.topLeft + layout.getBoundingBox(layout.layoutInput.text.indexOf("персональных") + 3).center
        touch(a, at.x, at.y)
        fun confirms() = SignedIn.nodes(a).count { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Подтвердить" } == true }
        assertTrue(SignedIn.waitFor { confirms() == 2 })
        ProfileUi.click(a, "Подтвердить")
        assertTrue(SignedIn.waitFor { confirms() == 1 })
        assertEquals(ToggleableState.On, SignedIn.nodes(a).last { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }.config[SemanticsProperties.ToggleableState])
        ProfileUi.click(a, "Подтвердить")
        assertTrue(ProfileUi.shown(a).toString(), ProfileUi.waitFor(a, "Петрова Анна Сергеевна"))
        assertTrue(ProfileUi.userModel(a).users.value.any { it.Name == "Анна" })
    }

    @Test
    fun currentPatientAndMainUserAreSwitched() {
        val member = ProfileUi.approvedMember(a)
        ProfileUi.click(a, "Анкеты")
        assertTrue(ProfileUi.waitFor(a, "Анкета здоровья"))
        ProfileUi.click(a, "ИИ")
        assertTrue(ProfileUi.waitFor(a, "Выберите пациента"))
        ProfileUi.click(a, "Иванова Мария Ивановна")
        Screens.run(1500)
        assertEquals(member, ProfileUi.userModel(a).activeUser.value!!.PatientId)
        openProfile()
        ProfileUi.click(a, "ИИ")
        assertTrue(ProfileUi.waitFor(a, "Выберите основного пользователя"))
        ProfileUi.click(a, "Иванова Мария Ивановна")
        Screens.run(1500)
        assertEquals(member, ProfileUi.userModel(a).mainUser.value!!.PatientId)
    }

    @Test
    fun userLogsOutBackToTheStart() {
        openProfile()
        ProfileUi.clickDescription(a, "Log out")
        assertTrue(ProfileUi.waitFor(a, "Выход из профиля"))
        ProfileUi.click(a, "ДА")
        Screens.run(1000)
        assertEquals(StartActivity::class.java.name, Screens.nextStarted()?.component?.className)
        assertNull(ApplicationDataManager.getInstance(a).database.mainUser)
    }

    @Test
    fun userProfileIsDeletedWithItsCodeAfterAWrongOne() {
        openProfile()
        ProfileUi.click(a, "Удалить профиль")
        ProfileUi.click(a, "Удалить")
        Screens.run(2000)
        val code = server.lastCode(SignedIn.phone)!!
        ProfileUi.code(a, if (code == "0000") "1111" else "0000")
        assertTrue(ProfileUi.waitFor(a, "Неверный код подтверждения"))
        ProfileUi.code(a, code)
        Screens.run(3000)
        assertNull(server.password(SignedIn.phone))
        assertEquals(StartActivity::class.java.name, Screens.nextStarted()?.component?.className)
    }
}
