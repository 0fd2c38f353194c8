package ru.welvirix.app

import androidx.compose.runtime.mutableStateOf
import app.actions.TourAdvanceAction
import app.actions.TourCheckCoroutine
import app.actions.YardPageLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.welvirix.app.data.YardPageDto
import ru.welvirix.app.ui.BuyerTabs
import stubs.server.Part
import stubs.server.STOCK

@RunWith(RobolectricTestRunner::class)
class DirectoryTest {
    /** Started, with the guided tour skipped. */
    private fun start() = AppDriver().apply { waitFor("Пропустить").tap("Пропустить") }

    /** The texts from the last occurrence of [anchor] on (the topmost layer's, as layers come last). */
    private fun AppDriver.after(anchor: String) = texts().let { it.drop(it.lastIndexOf(anchor)) }

    /** Yard 1 gets 21 more Toyota parts in stock and 2 Lada ones: 25 Toyota (24 in stock), 27 in all. */
    private fun AppDriver.moreParts() = server.read {
        repeat(21) { parts += Part(2000 + it, 1, "Деталь $it", makeName = "Toyota", modelName = "Camry", categoryCode = "DOOR", price = 100, status = STOCK) }
        repeat(2) { parts += Part(2100 + it, 1, "Крыло $it", makeName = "Lada", modelName = "Vesta", categoryCode = "DOOR", price = 100, status = STOCK) }
    }

    /** The menu's "Разборки" lists the yards; "По рейтингу" puts them in rating order; a row opens the yard's page. */
    @Test
    fun directoryByRating() {
        start().use { d ->
            d.tap("Меню").tap("Разборки").waitFor("Найти разборки").tap("По рейтингу")
            val names = listOf("Разбор-Центр", "Нева-Разбор", "АвтоДонор Юг", "Казань Авторазбор")
            assertEquals(names, d.after("По рейтингу").filter { it in names })
            d.tap("Нева-Разбор").waitFor("Найдено: 2 · Страница 1 из 1")
        }
    }

    /** "Рядом" on the search screen shows the region's yards in the directory. */
    @Test
    fun nearbyYardsShow() {
        start().use { d ->
            d.tap("Рядом").waitFor("Рядом с вами")
            assertTrue("Разбор-Центр" in d.after("Рядом с вами"))
        }
    }

    /** A yard opened from the feed, filtered to Toyota and "Только в наличии", counts only those parts and pages on. */
    @Test
    fun yardPageFiltersAndPages() {
        start().use { d ->
            d.moreParts()
            d.tap("Найти").waitFor("Искать").tap("Разбор-Центр").waitFor("Найдено: 27")
            d.tap("Toyota · 25").waitFor("Найдено: 25").tap("Только в наличии").waitFor("Найдено: 24 · Страница 1 из 2")
            assertTrue("✓ Toyota · 24" in d.texts())
            d.tap("Дальше").waitFor("Найдено: 24 · Страница 2 из 2")
        }
    }

    /** Help finds a question by a word of its answer. */
    @Test
    fun helpFindsByAnswerWord() {
        start().use { d ->
            d.tap("Меню").tap("Справка").waitFor("Поиск по вопросам").tap("Поиск по вопросам").type("уведомление")
            assertTrue("Что такое подписка на поиск?" in d.texts())
            assertFalse("Как найти запчасть?" in d.texts())
        }
    }

    /** A suggestion with a screenshot picked in the gallery reaches the server with its bytes. */
    @Test
    fun suggestionWithScreenshot() {
        start().use { d ->
            val bytes = byteArrayOf(1, 2, 3, 4, 5)
            d.tap("Меню").tap("Предложения").waitFor("Что улучшить").tap("Что улучшить").type("Добавьте тёмную тему")
            d.tap("Прикрепить скриншот").pick(bytes, "shot.jpg")
            d.waitFor("Скриншот прикреплён").tap("Отправить предложение").waitFor("Предложение отправлено")
            val sent = d.server.suggestions.single()
            assertEquals("Добавьте тёмную тему", sent.text)
            assertArrayEquals(bytes, sent.screenshot)
        }
    }

    /** The tour shows on the first start; once skipped, the next start goes without it. */
    @Test
    fun tourOnFirstStartOnly() {
        AppDriver().use { d ->
            d.waitFor("Подсказка 1 из 4").tap("Пропустить").restart()
            assertTrue("Меню" in d.texts())
            assertFalse(d.texts().any { it.startsWith("Подсказка") })
        }
    }

    // ---- rules

    /** YardPageLoader sends the filters set (make, status, price sort, page 2) and gets that page. */
    @Test
    fun yardPageLoaderQueryAndPaging() {
        AppDriver().use { d ->
            d.moreParts()
            val page = mutableStateOf<YardPageDto?>(null)
            runBlocking { YardPageLoader("toyota", "", "", "stock", "price", 2, d.activity.application as DonorApp, "razbor-centr", page).load() }
            val p = page.value!!
            assertEquals(listOf(24, 2, 2), listOf(p.total, p.page, p.pages))
            assertEquals(listOf(100, 14000, 18500, 145000), p.parts.map { it.price })
            assertTrue(p.parts.all { it.makeName == "Toyota" && it.status == STOCK })
        }
    }

    /** Help's section tab keeps its own and the common questions; words narrow it further. */
    @Test
    fun helpFiltersBySectionAndWords() {
        start().use { d ->
            d.tap("Меню").tap("Справка").waitFor("Разборкам").tap("Разборкам")
            val questions = { d.texts().filter { it.endsWith("?") } }
            assertEquals(listOf("Как добавить деталь?", "Как изменить часы работы?", "Как сообщить об ошибке?"), questions())
            d.tap("Поиск по вопросам").type("фото")
            assertEquals(listOf("Как добавить деталь?"), questions())
        }
    }

    /** The tour check shows the tour until its last step is passed; the buyer's and the yard's apart. */
    @Test
    fun tourShownOnce() {
        AppDriver().use { d ->
            val app = d.activity.application as DonorApp
            val visible = mutableStateOf(false)
            val index = mutableStateOf(2)
            @Suppress("UNCHECKED_CAST")
            val check = { seller: Boolean ->
                val tour = TourCheckCoroutine(null, app, mutableStateOf(false), mutableStateOf(seller), mutableStateOf(seller), visible, index)
                runBlocking { (tour as suspend CoroutineScope.() -> Unit)(this) }
            }
            check(false)
            assertEquals(true to 0, visible.value to index.value)
            repeat(BuyerTabs.size) { TourAdvanceAction(BuyerTabs, app, false, index, visible).invoke() }
            assertFalse(visible.value)
            check(false)
            assertFalse(visible.value)
            check(true)
            assertTrue(visible.value)
        }
    }
}
