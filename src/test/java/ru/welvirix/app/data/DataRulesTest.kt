/*
 * Checks the data layer's storage and mapping rules, against the Robolectric application.
 * FavoriteBook parses a tab-separated text, skipping malformed lines, and writes it back again.
 * TokenStore keeps the yard and buyer sessions apart, and favourites and tour flags survive a new
 * instance. DraftStore deletes a draft's photo files when the draft is cleared. Status strings map
 * to enums, and DayHours judges a day valid only when it ends after it starts.
 */
package ru.welvirix.app.data

import org.robolectric.RuntimeEnvironment
import java.io.File
import model.PartStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import domain.RequestStatus
import ru.welvirix.app.DonorApp
import ru.welvirix.app.ui.DayHours

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    /**
     * A getter, so each use fetches the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as DonorApp

    @Test
    fun favoriteBookParsesSkipsBadLinesAndRoundTrips() {
        // "y" lines are yards, while "x", a non-numeric id and a part line with no title are all
        // skipped.
        val book = FavoriteBook("p\t5\tФара\tлевая\ny\t2\tРазборка\nx\t1\tzz\np\tnope\tA\np\t7")
        assertTrue(book.hasPart(5))
        // Everything after the id is the title, so a tab inside it survives parsing.
        assertEquals(listOf("Фара\tлевая"), book.partLines())
        assertEquals(setOf(2), book.yardIds())
        // Toggling a saved part removes it and returns false; a new id is added and returns true.
        assertFalse(book.togglePart(5, "Фара"))
        assertTrue(book.togglePart(9, "Бампер\tзадний"))
        // After a round trip, the yard line is written last, after the part lines.
        assertEquals("y\t2\tРазборка", FavoriteBook(book.serialize()).serialize().lines().last())
        // Part 5 was removed; the tab in the new title is written as a space.
        assertEquals(listOf("Бампер задний"), FavoriteBook(book.serialize()).partLines())
    }

    @Test
    fun tokenStoreKeepsSessionsApartAndPersists() {
        val store = TokenStore(app)
        store.saveSession("yard-a", "yard-r")
        store.saveBuyerSession("buyer-a", null)
        // The buyer's device token must be the same after reloading.
        val device = store.buyerToken()
        val again = TokenStore(app)
        assertEquals("yard-a", again.accessToken())
        assertEquals("yard-r", again.refreshToken())
        assertEquals("buyer-a", again.buyerAccess())
        assertNull(again.buyerRefresh())
        assertEquals(device, again.buyerToken())
        // A null refresh token clears the one saved before.
        again.saveSession("yard-b", null)
        assertNull(again.refreshToken())
        // Clearing the buyer session leaves the yard token in place.
        again.clearBuyerSession()
        assertNull(again.buyerAccess())
        assertEquals("yard-b", again.accessToken())
    }

    @Test
    fun tokenStoreFavouritesAndTourFlags() {
        val store = TokenStore(app)
        // Adding returns true, and new instances read the values from storage.
        assertTrue(store.toggleFavoritePart(3, "Зеркало"))
        assertTrue(store.toggleFavoriteYard(8, "Юг"))
        assertEquals(setOf(3), TokenStore(app).favoritePartIds())
        assertEquals(listOf("Юг"), TokenStore(app).favoriteYardLines())
        assertFalse(store.toggleFavoritePart(3, "Зеркало"))
        assertFalse(TokenStore(app).hasFavoritePart(3))
        // The seller and buyer tour flags are stored separately.
        store.setTourSeen(seller = true, seen = true)
        assertTrue(TokenStore(app).tourSeen(true))
        assertFalse(TokenStore(app).tourSeen(false))
        // The flag can be turned off again.
        store.setTourSeen(seller = true, seen = false)
        assertFalse(TokenStore(app).tourSeen(true))
    }

    @Test
    fun draftStoreSavesLoadsAndClearsWithPhotos() {
        // A real file, so clearing the draft can be seen to delete it.
        val photo = File(app.filesDir, "p1.jpg").apply { writeBytes(byteArrayOf(1, 2)) }
        val store = DraftStore(app)
        store.save(PartDraft(title = "Фара", photoPaths = listOf(photo.path)))
        assertEquals("Фара", DraftStore(app).load()?.title)
        // Clearing through another instance affects the first one too, and deletes the photo.
        DraftStore(app).clear()
        assertNull(store.load())
        assertFalse(photo.exists())
    }

    @Test
    fun statusMappingFallsBackToDefaults() {
        // Only the exact upper-case name maps; "reserved" falls back to STOCK.
        assertEquals(PartStatus.RESERVED, PartDto(1, status = "RESERVED").partStatus)
        assertEquals(PartStatus.STOCK, PartDto(1, status = "reserved").partStatus)
        assertEquals(RequestStatus.CLOSED, BuyerRequestDto(1, 1, status = "CLOSED").requestStatus)
        // An unknown request status falls back to NEW.
        assertEquals(RequestStatus.NEW, BuyerRequestDto(1, 1, status = "in_work").requestStatus)
    }

    @Test
    fun dayHoursProblemRejectsEndNotAfterStart() {
        assertNull(DayHours(true, "09:00", "18:00").problem)
        assertNotEquals(null, DayHours(true, "18:00", "09:00").problem)
        // Equal start and end times count as a problem.
        assertNotEquals(null, DayHours(true, "09:00", "09:00").problem)
        // A time that is not in HH:MM form is a problem.
        assertNotEquals(null, DayHours(true, "9", "18:00").problem)
        // A closed day is not checked, so reversed times pass.
        assertNull(DayHours(false, "18:00", "09:00").problem)
    }
}
