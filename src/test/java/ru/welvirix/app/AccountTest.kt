/*
 * Tests the buyer account against the stub portal. Most tests drive the real screens through
 * AppDriver and check both what is shown and what the server keeps, read through server.read. The
 * tests after the rules marker call ProfileLoader and DeleteAccountWithPassword directly and read
 * back the MutableState holders passed in. Each test builds its own AppDriver and closes it with
 * use, which also stops the stub server.
 */
package ru.welvirix.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.actions.DeleteAccountWithPassword
import app.actions.ProfileLoader
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.solidPng

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /** The profile's login sheet; a remembered login is kept in its field. */
    private fun AppDriver.signIn(login: String = "ivan@example.com", password: String = "1234") = apply {
        // Starts from the home screen's search button, so it expects a fresh, logged-out app; the
        // defaults sign in the seeded buyer, whom later tests expect to show one request.
        waitFor("Найти").tap("Профиль").tap("Войти")
        if (login.isNotEmpty()) tap("E-mail или телефон").type(login)
        tap("Пароль").type(password).tap("Войти")
    }

    @Test
    fun registeredBuyerLogsOutAndInUnderTheSameName() = AppDriver().use { d ->
        d.waitFor("Найти").tap("Профиль").tap("Войти").tap("Новый аккаунт")
        d.tap("E-mail или телефон").type("olga@example.com").tap("Пароль").type("secret1").tap("Имя").type("Ольга Смирнова")
        // A newly registered account shows zero requests, which is the signal that registration
        // finished.
        d.tap("Зарегистрироваться").waitFor("Мои заявки: 0")
        assertTrue("Ольга Смирнова" in d.texts())
        d.tap("Меню").tap("Аккаунт").tap("Выйти").waitFor("Войдите, чтобы отправлять заявки и следить за поиском")
        assertFalse("Ольга Смирнова" in d.texts())
        // Only the password is typed, so this passes only if the login field still holds the
        // registered address after logout.
        d.tap("Войти").tap("Пароль").type("secret1").tap("Войти").waitFor("Мои заявки: 0")
        assertTrue("Ольга Смирнова" in d.texts())
    }

    @Test
    fun wrongPasswordShowsErrorAndStaysLoggedOut() = AppDriver().use { d ->
        d.signIn(password = "0000").waitFor("Неверный логин или пароль")
        // A refused login must not reach the profile, and no buyer access token may be stored.
        assertFalse("Мои заявки: 0" in d.texts())
        assertNull(d.app.tokenStore.buyerAccess())
    }

    @Test
    fun avatarFromGalleryShowsAndCanBeDeleted() = AppDriver().use { d ->
        d.signIn().waitFor("Мои заявки: 1").tap("Меню").tap("Аккаунт").tap("Сменить фото").pick(solidPng("#cc2200"))
        d.waitFor("Фото профиля")
        // A lambda, so each call reads the server's current avatar of buyer 1, the signed-in
        // buyer, rather than a value taken once.
        val avatar = { d.server.read { buyers.first { it.id == 1 }.avatarUrl } }
        assertNotNull(avatar())
        // Deleting the photo must also clear the avatar on the server, not only on screen.
        d.tap("Удалить фото").waitFor("Фото не выбрано")
        assertNull(avatar())
    }

    @Test
    fun watchOnSearchAppearsInWatches() = AppDriver().use { d ->
        d.signIn().waitFor("Мои заявки: 1").tap("Меню").tap("Подписки")
        d.tap("Что искать").type("фара").tap("Следить за поиском").waitFor("• фара")
        // Exactly one watch exists on the server, labelled with the typed query.
        assertEquals(listOf("фара"), d.server.read { watches.map { it.label } })
    }

    @Test
    fun dealIsAnsweredAndRated() = AppDriver().use { d ->
        d.signIn().waitFor("Мои заявки: 1").tap("Меню").tap("Покупки").tap("Получил").waitFor("Сохранено")
        d.tap("Оценить на 5").waitFor("Оценка: ★★★★★")
        // Deal 2 is the one the "Получил" tap confirms; status and stars are compared as one pair.
        val deal = d.server.read { deals.first { it.id == 2 } }
        assertEquals("CONFIRMED" to 5, deal.status to deal.stars)
    }

    @Test
    fun grantedLocationDetectsTheSeededCity() = AppDriver().use { d ->
        d.signIn().waitFor("Мои заявки: 1").location(55.79, 49.11).tap("Определить город").permit(true).waitFor("Город: Казань")
        // The detected city is shown both by its name and by its slug.
        assertTrue("Город: kazan" in d.texts())
        d.tap("Сохранить город").waitFor("Город сохранён: kazan")
        // buyers[0] is the signed-in buyer; saving stores the slug, not the display name.
        assertEquals("kazan", d.server.read { buyers[0].citySlug })
    }

    @Test
    fun darkThemeChangesTheColours() = AppDriver().use { d ->
        val red = { name: String -> ImageIO.read(d.shot(System.getProperty("java.io.tmpdir") + "/" + name)).getRGB(2, 800) shr 16 and 0xFF }
        d.waitFor("Найти").tap("Профиль")
        val light = red("account-light")
        d.tap("Тёмная тема: вкл/выкл").waitFor("Тёмная тема включена")
        // The red channel must fall by more than 100, for example 245 in light and 30 in dark
        // passes; the message shows both values.
        assertTrue("$light → ${red("account-dark")}", light - red("account-dark") > 100)
    }

    // ---- rules

    private fun loader(d: AppDriver, scope: CoroutineScope, password: String, pending: MutableState<String>, mode: MutableState<String?>,
                       authorized: MutableState<Boolean>, route: MutableState<String>) = ProfileLoader(
        scope, d.app, "ivan@example.com", password, "", mode, authorized, mutableStateOf(""), mutableStateOf(""),
        mutableStateOf(""), mutableStateOf(null), pending, mutableStateOf(null), mutableStateOf(false), d.activity,
        mutableStateOf(emptyList()), mutableStateOf("фара"), mutableStateOf(""), route,
    )

    @Test
    fun pendingActionRunsOnceAfterLogin() = AppDriver().use { d ->
        val pending = mutableStateOf("watch")
        val route = mutableStateOf("search")
        // Runs the loader twice with the same pending and route holders; the first run clears
        // pending, so the second run must not add the watch again.
        runBlocking { repeat(2) { loader(d, this, "1234", pending, mutableStateOf("login"), mutableStateOf(false), route)() } }
        // A successful login empties the pending action and switches the route to the profile.
        assertEquals("" to "profile", pending.value to route.value)
        assertEquals(1, d.server.read { watches.size })
    }

    @Test
    fun wrongPasswordKeepsPendingActionAndMode() = AppDriver().use { d ->
        val pending = mutableStateOf("call")
        val mode = mutableStateOf<String?>("login")
        val authorized = mutableStateOf(false)
        val route = mutableStateOf("search")
        runBlocking { loader(d, this, "bad", pending, mode, authorized, route)() }
        // A wrong password leaves all four holders as they were: pending, mode, route and
        // authorized.
        assertEquals(listOf("call", "login", "search", false), listOf(pending.value, mode.value, route.value, authorized.value))
        assertNull(d.app.tokenStore.buyerAccess())
    }

    @Test
    fun deletionNeedsTheRightPasswordOnlyInTheAccountPanel() = AppDriver().use { d ->
        d.signIn().waitFor("Мои заявки: 1")
        val signedIn = mutableStateOf(true)
        val screen = mutableStateOf("profile")
        // The action is called directly with a wrong password; it must change neither state
        // holder.
        runBlocking { DeleteAccountWithPassword(d.app, "wrong", signedIn, mutableStateOf(true), screen)(this) }
        assertEquals(true to "profile", signedIn.value to screen.value)
        // The token is kept and the buyer still exists on the server after the refused deletion.
        assertNotNull(d.app.tokenStore.buyerAccess())
        assertEquals(1, d.server.read { buyers.size })
        // The screen path taps delete and confirm without typing any password, and the account is
        // still removed.
        d.tap("Удалить аккаунт").tap("Да, удалить").waitFor("Аккаунт удалён")
        assertNull(d.app.tokenStore.buyerAccess())
        // Deletion removes both the local buyer token and the server's only buyer.
        assertEquals(0, d.server.read { buyers.size })
    }
}
