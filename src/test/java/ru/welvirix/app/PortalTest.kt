/*
 * Runs the app's portal calls against a StubServer started for each test instance. The app is
 * pointed at that server through the donor.api property on first use. The yard and buyer logins
 * hold separate sessions: logging out of the yard must leave the buyer signed in, and an expired
 * yard token must be renewed. Failed requests come back as null or empty. The parts and yard-page
 * loaders must return results filtered, sorted and paged the way the query asks.
 */
package ru.welvirix.app

import androidx.compose.runtime.mutableStateOf
import app.actions.BuyerAuthAction
import app.actions.LoginRequest
import app.actions.PartsQueryFetcher
import app.actions.YardPageLoader
import app.actions.YardPartsFetcher
import app.actions.loadProfileRequest
import app.actions.yardLogout
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.welvirix.app.data.YardPageDto
import stubs.server.StubServer

/** The portal client's sessions and error mapping, and the search rules the loaders ask the portal for. */
@RunWith(RobolectricTestRunner::class)
class PortalTest {
    /**
     * Started when the test class is constructed; JUnit builds a new instance for each test, so
     * each test gets its own server.
     */
    private val server = StubServer().also { it.start() }
    /**
     * Lazy, so the donor.api property holds the stub's URL before any call reads app.
     */
    private val app by lazy {
        System.setProperty("donor.api", server.baseUrl)
        RuntimeEnvironment.getApplication() as DonorApp
    }

    /**
     * Stops the server after every test, including failuresBecomeNullOrEmpty, which has already
     * stopped it itself.
     */
    @After
    fun stop() = server.stop()

    /**
     * Empty strings leave a filter unset; the city goes in as Compose state, as the fetcher takes
     * it.
     */
    private fun parts(make: String = "", sort: String = "", status: String = "", city: String = "") = runBlocking {
        PartsQueryFetcher(make, "", "", "", sort, status, mutableStateOf(city), app)()
    }

    @Test
    fun eachSideSendsItsOwnSessionAndLogoutClearsOnlyIt() = runBlocking {
        // A correct yard login returns the yard's profile.
        assertEquals("Разбор-Центр", LoginRequest(app, "center", "center123")()?.yard?.name)
        // The buyer signs in too; both sessions are now held at once.
        assertNotNull(BuyerAuthAction(app, "ivan@example.com", "1234", "", mutableStateOf("login")))
        assertEquals("Разбор-Центр", loadProfileRequest(app)?.name)
        assertEquals("ivan@example.com", app.donorApi.buyerMe().email)
        // Only the yard token is cleared; the buyer call below still succeeds.
        yardLogout(app)
        assertNull(app.tokenStore.accessToken())
        assertNull(loadProfileRequest(app))
        assertEquals("ivan@example.com", app.donorApi.buyerMe().email)
    }

    @Test
    fun anExpiredSessionIsRefreshedOnce() = runBlocking {
        LoginRequest(app, "center", "center123")()
        val before = app.tokenStore.accessToken()
        // Invalidates every access token on the server, so the next request is refused until a
        // refresh.
        server.expireAccessTokens()
        assertNotNull(loadProfileRequest(app))
        // The stored token changed, which shows a refresh happened rather than a reuse of the old
        // token.
        assertNotEquals(before, app.tokenStore.accessToken())
    }

    @Test
    fun failuresBecomeNullOrEmpty() = runBlocking {
        assertNull(LoginRequest(app, "center", "wrong")())
        assertNull(BuyerAuthAction(app, "ivan@example.com", "wrong", "", mutableStateOf("login")))
        // No yard is logged in, so the stock list comes back empty rather than throwing.
        assertTrue(YardPartsFetcher(app)().isEmpty())
        // With the server down, the parts search returns null.
        server.stop()
        assertNull(parts())
    }

    @Test
    fun partsSearchFiltersAndSorts() {
        // The status filter is sent in lower case, while results carry it in upper case.
        val reserved = parts(make = "Toyota", status = "reserved")!!
        assertTrue(reserved.isNotEmpty() && reserved.all { it.makeName == "Toyota" && it.status == "RESERVED" })
        // Sorting by price must give ascending prices within the Moscow results.
        val cheapFirst = parts(sort = "price", city = "moskva")!!.map { it.price }
        assertEquals(cheapFirst.sorted(), cheapFirst)
        // Every St Petersburg result comes from the one yard there.
        assertTrue(parts(city = "spb")!!.all { it.yard.slug == "neva-razbor" })
    }

    @Test
    fun yardPageFiltersByMakeAndStatusAndPages() = runBlocking {
        val page = mutableStateOf<YardPageDto?>(null)
        YardPageLoader("Toyota", "", "", "stock", "", 1, app, "razbor-centr", page).load()
        val first = page.value!!
        assertTrue(first.parts.isNotEmpty() && first.parts.all { it.makeName == "Toyota" && it.status == "STOCK" })
        assertTrue(first.makes.any { it.name == "Toyota" && it.models.isNotEmpty() })
        // Page 2 of the same filter is empty, yet its page number is still reported as 2.
        YardPageLoader("Toyota", "", "", "stock", "", 2, app, "razbor-centr", page).load()
        assertEquals(2, page.value!!.page)
        assertTrue(page.value!!.parts.isEmpty())
    }
}
