/*
 * Drives the yard side of the app through AppDriver's UI steps against the stub server, then
 * checks the server's records. Covered: registration, mail confirmation, publishing parts with
 * photos, restoring drafts, handling requests, working hours and logout. yardLogin is the common
 * entry point: it opens yard mode, skips the tour and signs in. The rule tests also call loaders
 * and the API directly, to show that the server refuses what the editor refuses. The camera flag
 * lives in MainActivity's companion and outlives a test, so it is reset before and after each one.
 */
package ru.welvirix.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.actions.PhotoSaveLambda
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.welvirix.app.data.PartDraft
import ru.welvirix.app.ui.DayHours
import stubs.server.solidPng

@RunWith(RobolectricTestRunner::class)
class YardTest {
    /**
     * Skips the tour twice, once on entering yard mode and again after login, since each side has
     * its own tour.
     */
    private fun AppDriver.yardLogin(login: String = "center", password: String = "center123") = apply {
        waitFor("Найти").tap("Я — разборка").tap("Пропустить").tap("Склад").waitFor("Вход для разборки")
        tap("Логин или телефон").type(login).tap("Пароль или код").type(password).tap("Войти").waitFor("Склад разборки").tap("Пропустить")
    }

    /** The camera's open flag is the process's (MainActivity's companion): closed before and after each test. */
    @Before
    @After
    fun closeCamera() {
        // Without this reset, a test that left the camera open would change the screens the next
        // test sees.
        MainActivity.cameraOpen.value = false
    }

    /** Sets the nth text field showing [old] to [new], as a keyboard's replace would. */
    private fun AppDriver.setField(old: String, new: String, nth: Int = 0) = apply {
        // Matches fields by their current text, so a caller must know what a field shows right
        // now.
        val fields = activity.composeHost!!.nodes().filter { it.config.getOrNull(SemanticsProperties.EditableText)?.text == old }
        // Calls the SetText semantics action directly, replacing the whole text rather than typing
        // into it.
        fields[nth].config[SemanticsActions.SetText].action!!(AnnotatedString(new))
        // Lets composition settle so the next lookup sees the new text.
        idle()
    }

    /**
     * The picked image is a generated solid-colour PNG, named after the argument.
     */
    private fun AppDriver.pickFromGallery(name: String) = tap("Галерея").pick(solidPng("#3366aa"), "$name.png")

    @Test
    fun registeredYardConfirmsItsMailAndSeesItsStock() = AppDriver().use { d ->
        d.waitFor("Найти").tap("Я — разборка").tap("Пропустить").tap("Меню").tap("Регистрация")
        // Each pair is a field label and the value typed into it.
        listOf("E-mail" to "sever@example.com", "Пароль" to "sever123", "Название разборки" to "Север",
            "Адрес склада" to "Москва, Северная, 1", "Телефон для покупателей" to "+79000000001").forEach { (f, v) -> d.tap(f).type(v) }
        // Registration may be slow, so this waits up to 20 seconds; a new yard is first shown as
        // under review.
        d.tap("Зарегистрироваться").waitFor("Разборка зарегистрирована", 20_000).tap("Войти").waitFor("Разборка на проверке").tap("Пропустить")
        // The server approves the yard, so later logins no longer show the review notice.
        d.server.approveYard("sever@example.com")
        // The confirmation code is read from the stub server, standing in for reading the mail.
        d.tap("Профиль").tap("Отправить код").tap("Код из письма").type(d.server.verificationCode("sever@example.com")!!)
        d.tap("Подтвердить").waitFor("Склад разборки")
        d.tap("Меню").tap("Выйти").waitFor("Вход для разборки")
        // Signs back in with the e-mail instead of a login name.
        d.tap("Логин или телефон").type("sever@example.com").tap("Пароль или код").type("sever123").tap("Войти").waitFor("Север")
        assertTrue(d.texts().containsAll(listOf("На складе пока нет деталей.", "✓ Почта")))
        assertFalse("Разборка на проверке" in d.texts())
    }

    @Test
    fun partWithGalleryAndCameraPhotosIsPublished(): Unit = AppDriver().use { d ->
        d.yardLogin().tap("Добавить деталь")
        d.tap("Название").type("Фара тестовая").tap("Марка").type("Toyota").tap("Модель").type("Camry").tap("Цена, ₽").type("9900")
        d.pickFromGallery("a").pickFromGallery("b")
        // Granting the permission lets one shot be taken, giving 3 of at most 4 draft photos.
        d.tap("Камера").permit(true).tap("Снять").waitFor("Фото в черновике: 3 из 4").tap("Закрыть").tap("Опубликовать").waitFor("Деталь опубликована", 20_000)
        // single() fails if the publish created no part or more than one with that title.
        val part = d.server.parts("center").single { it.title == "Фара тестовая" }
        assertEquals(3, part.photos.size)
        // A public search by the exact title must find only the new part.
        val found = runBlocking { d.app.donorApi.parts("q=" + URLEncoder.encode("Фара тестовая", "UTF-8")) }.parts
        assertEquals(listOf(part.id), found.map { it.id })
        d.tap("Склад").waitFor("Фара тестовая")
    }

    @Test
    fun halfFilledDraftIsBackAfterRestart() = AppDriver().use { d ->
        d.yardLogin().tap("Добавить").tap("Название").type("Капот синий")
        // After the restart, the half-typed title must come back from the saved draft.
        d.restart().tap("Я — разборка").tap("Добавить")
        assertTrue("Капот синий" in d.texts())
    }

    @Test
    fun buyerRequestIsTakenIntoWorkAndClosed() = AppDriver().use { d ->
        d.server.read { requests.forEach { it.status = "CLOSED" } }
        val number = runBlocking { d.app.donorApi.createRequest(1, "Пётр", "Camry", "Нужна фара", "+79001112233", false) }.number
        d.yardLogin().tap("Заявки").waitFor("Заявка №$number")
        d.tap("В работу").waitFor("В работе")
        d.tap("Закрыть").waitFor("Закрыта")
        // The status is checked on the server, not only in the UI.
        assertEquals("CLOSED", d.server.requests().single { it.number == number }.status)
    }

    @Test
    fun hoursAreSavedOnlyWhenEachDayEndsAfterItStarts() = AppDriver().use { d ->
        val monday = { d.server.read { yards.first { it.login == "center" }.hours.firstOrNull() } }
        d.yardLogin().tap("Меню").tap("Часы работы")
        // The two replacements leave a day whose end is not after its start, so saving is refused
        // and nothing reaches the server.
        d.setField("18:00", "09:00").setField("09:00", "18:00").tap("Сохранить часы").waitFor("«до» должно быть позже «с»")
        assertNull(monday())
        // nth = 1 picks the second field showing 09:00, which gives the day 09:00–18:00, as the
        // last assertion expects.
        d.setField("18:00", "09:00").setField("09:00", "18:00", nth = 1).tap("Сохранить часы")
        // A successful save closes the editor, so its button is gone.
        assertFalse("Сохранить часы" in d.texts())
        assertEquals("09:00-18:00", monday()!!.let { it.from + "-" + it.to })
    }

    @Test
    fun logoutReturnsToLoginAndBuyerModeIsOneTapAway(): Unit = AppDriver().use { d ->
        d.yardLogin().tap("Меню").tap("Выйти").waitFor("Вход для разборки")
        // Logging out clears the stored yard token.
        assertNull(d.app.tokenStore.accessToken())
        d.tap("Профиль").tap("Я — покупатель").waitFor("Я — разборка")
    }

    // ---- rules

    @Test
    fun yardRoutesOtherThanProfileNeedLogin() = AppDriver().use { d ->
        d.waitFor("Найти").tap("Я — разборка").tap("Пропустить")
        // Each yard tab other than the profile shows the login screen while signed out.
        for (tab in listOf("Склад", "Добавить", "Заявки")) assertTrue("Вход для разборки" in d.tap(tab).texts())
        assertTrue("Профиль разборки" in d.tap("Профиль").texts())
    }

    @Test
    fun draftKeepsFourNewestPhotos() = AppDriver().use { d ->
        val draft = mutableStateOf<Any?>(PartDraft())
        // Five photos whose single bytes are 0 to 4, with a short pause between saves.
        repeat(5) { PhotoSaveLambda(d.activity, d.app, draft)(byteArrayOf(it.toByte())); Thread.sleep(2) }
        val paths = (draft.value as PartDraft).photoPaths
        // The oldest photo (byte 0) is dropped; the newest four stay in the order they were added.
        assertEquals(listOf<Byte>(1, 2, 3, 4), paths.map { File(it).readBytes()[0] })
        // The trimmed list is also what the draft store persisted.
        assertEquals(paths, d.app.draftStore.load()!!.photoPaths)
    }

    @Test
    fun partNeedsTitleMakeModelAndPrice() = AppDriver().use { d ->
        d.yardLogin().tap("Добавить деталь").tap("Название").type("Ступица").tap("Марка").type("Kia").tap("Модель").type("Rio")
        // Publishing without a price is refused in the editor.
        d.tap("Опубликовать").waitFor("Нужны название, марка, модель и цена")
        d.tap("Сохранить черновик").waitFor("Черновик сохранён")
        // Saving the draft is local only; no part reaches the server.
        assertFalse(d.server.parts("center").any { it.title == "Ступица" })
        val noPrice = PartDraft(title = "Ступица", make = "Kia", model = "Rio")
        // The API refuses the same incomplete draft on its own, so the rule does not depend on the
        // editor.
        assertTrue(runCatching { runBlocking { d.app.donorApi.publishPart(noPrice, emptyList()) } }.isFailure)
    }

    @Test
    fun portalAndEditorRefuseHoursThatEndBeforeTheyStart() = AppDriver().use { d ->
        d.yardLogin()
        // All seven days end before they start.
        val week = List(7) { DayHours(true, "18:00", "09:00") }
        assertTrue(week.all { it.problem != null })
        // The portal rejects the week even when the editor's check is bypassed.
        assertTrue(runCatching { runBlocking { d.app.donorApi.saveHours(week) } }.isFailure)
    }
}
