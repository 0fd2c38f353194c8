package ru.welvirix.app

import androidx.compose.runtime.mutableStateOf
import app.actions.BuyerGateAction
import app.actions.FavoriteToggleAction
import app.actions.PartsQueryFetcher
import app.actions.YardActionLambda
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.welvirix.app.data.PartDto
import ru.welvirix.app.data.TokenStore

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private fun start() = AppDriver().apply { waitFor("Найти"); if ("Пропустить" in texts()) tap("Пропустить") }
    private fun catalog() = start().tap("Каталог")

    /** From the catalog: the quick chip "Фара", "Найти", then the part's card. */
    private fun detail(part: String = "Фара передняя левая") = catalog().apply { tap("Фара").tap("Найти").tap(part).waitFor("Разборку в избранное") }

    /** Waits for the suggestion (the exact text on screen, not a card containing it) and picks it. */
    private fun AppDriver.pickSuggestion(item: String) = apply { repeat(30) { if (item in texts()) return@apply; idle(300) } }.tap(item)
    private fun AppDriver.part(id: Int): PartDto = runBlocking { app.donorApi.part(id) }

    /**
     * A picked make and "Только бронь" leave the reserved Toyota part; the model kept with the make leaves no reserved one.
     * The urgent badge leaves the card's heart in view.
     */
    @Test
    fun filtersNarrowTheCatalog(): Unit = catalog().use { d ->
        val urgent = d.tap("Марка").type("Toy").pickSuggestion("Toyota").waitFor("СРОЧНО").bounds("СРОЧНО").single()
        assertFalse(d.bounds("В избранное").any(urgent::overlaps))
        d.tap("Только бронь").waitFor("Дверь задняя правая")
        assertEquals(listOf<String>(), d.texts().filter { it in listOf("Фара передняя левая", "Бампер передний", "КПП механическая") })
        d.tap("Фильтры").tap("Модель").type("Cam").pickSuggestion("Camry").tap("Найти").waitFor("Бампер передний")
        assertFalse("Дверь задняя правая" in d.texts() || "Фара левая" in d.texts())
        d.tap("Только бронь").waitFor("Ничего не найдено")
    }

    /** A part opens with its yard, phone and first photo drawn (seed colour #c9d3dc). */
    @Test
    fun partOpensWithPhotoAndYard(): Unit = detail().use { d ->
        assertTrue(d.texts().containsAll(listOf("Фара передняя левая", "Разбор-Центр", "+7 495 123-45-67", "81170-33A50")))
        val shot = ImageIO.read(d.shot(File(System.getProperty("java.io.tmpdir"), "catalog-detail").path))
        assertTrue((0 until shot.width step 8).any { x -> (0 until shot.height step 8).any { y -> shot.getRGB(x, y) and 0xFFFFFF == 0xC9D3DC } })
    }

    /** A feed part opens the quick card that loadPartDetails fills; "Позвонить" dials the yard. */
    @Test
    fun quickCardShowsYardAndDials(): Unit = start().use { d ->
        d.tap("Найти").tap("Фонарь задний").waitFor("+7 843 222-33-44").tap("Позвонить")
        assertEquals("tel:+78432223344", shadowOf(d.activity).nextStartedActivity.dataString)
    }

    /** The heart is kept in the device's encrypted book (a new store after a restart reads it) and on the server. */
    @Test
    fun heartSurvivesRestart(): Unit = detail().use { d ->
        d.tap("В избранное").waitFor("В избранном")
        assertTrue(TokenStore(d.app).hasFavoritePart(1))
        assertTrue(d.server.read { favoriteParts.values.any { 1 in it } })
        d.tap("Закрыть").tap("Закрыть").tap("Меню").tap("Избранное").waitFor("♥ Фара передняя левая")
    }

    /** The complaint link needs 4 characters: 3 show none, 10 are sent to the portal. */
    @Test
    fun complaintNeedsFourCharacters(): Unit = detail().use { d ->
        d.tap("Что не так с объявлением").type("abc")
        assertFalse("Отправить жалобу" in d.texts())
        d.type("defghij").tap("Отправить жалобу").waitFor("Жалоба отправлена")
        assertEquals(listOf("PART 1 abcdefghij"), d.server.reports.map { "${it.type} ${it.targetId} ${it.reason}" })
    }

    /** Tapping the yard's phone while logged out opens the login sheet and dials nothing. */
    @Test
    fun callWhileLoggedOutAsksForLogin(): Unit = detail().use { d ->
        d.tap("+7 495 123-45-67").waitFor("Вход покупателя")
        assertNull(shadowOf(d.activity).nextStartedActivity)
    }

    /** A request sent after the gate's login shows its number, then "Мои заявки" lists it; the home's goes to its region's yards. */
    @Test
    fun sentRequestIsListed(): Unit = detail().use { d ->
        d.tap("Запросить деталь").tap("+7 999 000-11-22").type("+79990001122").tap("Отправить заявку")
        d.waitFor("Вход покупателя").tap("E-mail или телефон").type("ivan@example.com").tap("Пароль").type("1234").tap("Войти")
        d.waitFor("Запрос детали").tap("Отправить заявку").waitFor("отправлена")
        val number = d.server.requests().last().also { assertEquals(1, it.partId) }.number
        d.waitFor("Заявка №$number отправлена").tap("Мои заявки").waitFor("Разборка: Разбор-Центр")
        assertTrue("Заявка №$number" in d.texts())
        d.tap("Меню").tap("Город").tap("Казань").tap("Поиск").waitFor("Наличие: Казань").tap("Запросить деталь")
        val home = d.server.requests().last().also { assertEquals("kazan" to null, it.region to it.partId) }.number
        d.waitFor("Заявка №$home отправлена")
        assertEquals(listOf("y:4"), d.server.read { alerts.filter { "№$home:" in it.text }.map { it.owner } })
    }

    /** Filters become the query: make, model, status, city (encoded) and sort; another status is dropped (stock and reserved). */
    @Test
    fun filtersMakeTheQuery(): Unit = AppDriver().use { d ->
        fun ids(make: String, model: String, sort: String, status: String, city: String) =
            runBlocking { PartsQueryFetcher(make, model, "", "", sort, status, mutableStateOf(city), d.app)() }!!.map { it.id }
        assertEquals(listOf(3), ids("Toyota", "Corolla", "", "reserved", ""))
        assertEquals(listOf(11, 13), ids("", "", "price", "sold", "spb"))
        assertEquals(listOf<Int>(), ids("", "", "", "", "Нижний Новгород"))
    }

    /** The detail's heart adds the part (book, ids, message, server), a second tap removes it everywhere. */
    @Test
    fun favouriteTogglesBothWays(): Unit = AppDriver().use { d ->
        val part = mutableStateOf<PartDto?>(d.part(2))
        val ids = mutableStateOf(emptySet<Int>())
        val message = mutableStateOf("")
        fun toggle(): Unit = runBlocking { FavoriteToggleAction(d.app, this, part, ids, message, 0).invoke() }
        fun onServer() = d.server.read { favoriteParts.values.any { 2 in it } }
        toggle()
        assertTrue(2 in ids.value && d.app.tokenStore.hasFavoritePart(2) && onServer())
        assertEquals("Добавлено в избранное", message.value)
        toggle()
        assertFalse(2 in ids.value || d.app.tokenStore.hasFavoritePart(2) || onServer())
        assertEquals("Убрано", message.value)
    }

    /** Logged out, a call and a request wait as the pending action behind the login; logged in, the call dials. */
    @Test
    fun loggedOutGate(): Unit = AppDriver().use { d ->
        val loggedIn = mutableStateOf<Any?>(false)
        val pending = mutableStateOf<Any?>("")
        val auth = mutableStateOf<Any?>(null)
        val part = mutableStateOf<Any?>(d.part(1))
        val call = YardActionLambda(loggedIn, pending, auth, part, d.activity)
        call()
        assertEquals(listOf("call", "login"), listOf(pending.value, auth.value))
        assertNull(shadowOf(d.activity).nextStartedActivity)
        var sent = false
        val phone = mutableStateOf("+79990001122")
        BuyerGateAction(part.value as PartDto, { _: Any?, _: Any?, _: Any?, _: Any?, _: Any? -> sent = true }, loggedIn, pending, auth, mutableStateOf(""), phone, mutableStateOf("")).invoke()
        assertEquals(listOf("request", false), listOf(pending.value, sent))
        loggedIn.value = true
        call()
        assertEquals("tel:+74951234567", shadowOf(d.activity).nextStartedActivity.dataString)
    }
}
