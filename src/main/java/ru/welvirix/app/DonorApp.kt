/*
 * The application object sets the portal address, the stores, a crash handler and the push client
 * in onCreate. It then serves the screens through suspend methods that take Compose MutableState
 * holders and write loading flags, results and user messages into them. Most methods call
 * DonorApi, directly or through the app.actions helpers, and convert failures into message text
 * instead of throwing. knownYards is shared state: searchParts and refreshNearbyYards fill it, and
 * toggleFavoriteYard reads it for yard titles. tokenStore must be set, which happens in onCreate,
 * before donorApi is first used.
 */
package ru.welvirix.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.location.LocationManager
import java.util.Properties
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.actions.BuyerAuthAction
import app.dispatch.DispatchRunnable
import app.dispatch.ServiceCallbacks
import app.tracer.io.TracerIoExecutor
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import ru.ok.tracer.lite.crash.report.TracerCrashReportLite
import ru.rustore.sdk.pushclient.RuStorePushClient
import ru.rustore.sdk.pushclient.provider.AbstractRuStorePushClientParams
import app.actions.DraftSaveLambda
import app.actions.LoginRequest
import app.actions.PartsQueryFetcher
import app.actions.RegisterPushCoroutine
import app.actions.SuggestMakesAction
import app.actions.SuggestModelsTask
import app.actions.YardActionLambda
import app.actions.YardPartsFetcher
import app.actions.YardSuggestionLoader
import app.actions.loadProfileRequest
import app.actions.yardLogout
import app.actions.refreshRequests
import app.actions.resendVerificationRunner
import app.actions.updateYardFavoriteAction
import kotlin.math.cos
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import push.PushState
import ru.welvirix.app.data.CityDto
import ru.welvirix.app.data.DraftStore
import ru.welvirix.app.data.InventoryItemDto
import ru.welvirix.app.data.PartDraft
import ru.welvirix.app.data.PartDto
import ru.welvirix.app.data.RequestEventDto
import ru.welvirix.app.data.TokenStore
import ru.welvirix.app.data.YardBrief
import ru.welvirix.app.data.YardDto
import ru.welvirix.app.ui.SuggestItem
import ru.welvirix.app.ui.rub

/** The application: stores, the portal client and the actions of the main screens. */
class DonorApp : Application() {
    /**
     * Assigned only in onCreate. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var tokenStore: TokenStore
        private set
    lateinit var draftStore: DraftStore
        private set
    /**
     * Built on first use with the TokenStore, so it must not be touched before onCreate has set
     * tokenStore.
     */
    val donorApi: DonorApi by lazy { DonorApi(tokenStore) }

    override fun onCreate() {
        super.onCreate()
        // A missing settings.properties asset throws here and stops the start.
        val settings = assets.open("settings.properties").use { Properties().apply { load(it) } }
        // The system property donor.api overrides the api.base setting of assets/settings.properties.
        DonorApi.baseUrl = System.getProperty("donor.api") ?: settings.getProperty("api.base")
        // The stores are created after baseUrl is set; the crash handler and push client follow.
        tokenStore = TokenStore(this)
        draftStore = DraftStore(this)
        // The crash report is written on a tracer-io thread (waited for up to 2 s), then the previous handler runs.
        val tracer = TracerCrashReportLite(this)
        // The handler already installed is captured before being replaced, so the new handler can
        // pass each crash on to it.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            val report = FutureTask(DispatchRunnable(tracer, "uncaught", e, thread.name, 9), Unit)
            // A fresh TracerIoExecutor, built from the package name, runs the report on each
            // crash.
            TracerIoExecutor(packageName).executor.execute(report)
            // runCatching swallows a timeout, an interruption or a failure of the report, so the
            // chain still reaches the previous handler.
            runCatching { report.get(2, TimeUnit.SECONDS) }
            // When no handler was installed before, nothing further runs here.
            previousHandler?.uncaughtException(thread, e)
        }
        // Push client: ServiceCallbacks(0) writes the device token to PushState or logs the failure.
        val pushCallbacks = ServiceCallbacks(0)
        // The project id comes from push.project, defaulting to "donor". The same callbacks object
        // is passed for both callback slots.
        RuStorePushClient.init(
            this, settings.getProperty("push.project", "donor"),
            object : AbstractRuStorePushClientParams(this) {
                // toBoolean is true only for "true" in any letter case. Any other text, and a
                // missing key, gives false.
                override val testModeEnabled = settings.getProperty("push.test", "false").toBoolean()
            },
            pushCallbacks, pushCallbacks,
        )
    }

    /** The shown logo and avatar and the profile's status line, shared by the screens and uploadPhoto. */
    val yardLogoUrl = mutableStateOf<String?>(null)
    val buyerAvatar = mutableStateOf<String?>(null)
    val profileStatus = mutableStateOf("")

    /** Yards seen in the last feed or nearby list, by id, for the titles of favourites. */
    private val knownYards = HashMap<Int, YardDto>()
    /**
     * Runs on the main dispatcher and is not tied to any screen, so fillPartLocation's work
     * continues after the caller is gone.
     */
    private val appScope = MainScope()

    suspend fun toggleFavoriteYard(yardId: Long, selectedYardIds: MutableState<Set<Long>>, statusMessage: MutableState<String?>) {
        // The store and knownYards key on Int, so the Long id is narrowed with toInt.
        val yard = knownYards[yardId.toInt()]
        // An id missing from knownYards is stored under the fallback title "Разборка №" followed
        // by the id.
        val added = tokenStore.toggleFavoriteYard(yardId.toInt(), yard?.name ?: "Разборка №$yardId")
        // The selection is rebuilt from the store rather than flipped locally, so it always
        // matches what was saved.
        selectedYardIds.value = tokenStore.favoriteYardIds().map { it.toLong() }.toSet()
        statusMessage.value = if (added) "Разборка в избранном" else "Разборка убрана из избранного"
        // For a yard not in knownYards, the brief carries an empty slug and name.
        updateYardFavoriteAction(added, this, YardBrief(id = yardId.toInt(), slug = yard?.slug ?: "", name = yard?.name ?: ""))
    }

    /** Searches parts and groups the hits by yard, so the feed shows each yard with its parts. */
    suspend fun searchParts(
        query: String, sort: String, category: String, region: String,
        isSearching: MutableState<Boolean>, searchError: MutableState<String?>, hasSearched: MutableState<Boolean>,
        isOffline: MutableState<Boolean>, feedYards: MutableState<List<YardDto>>,
    ) {
        isSearching.value = true
        searchError.value = null
        // A null result means the search failed. An empty list is a valid answer and empties the
        // feed.
        val parts = PartsQueryFetcher("", "", query, "", sort, "", mutableStateOf(region), this)()
        isSearching.value = false
        hasSearched.value = true
        if (parts == null) {
            searchError.value = "Не удалось выполнить поиск"
            isOffline.value = true
            return
        }
        isOffline.value = false
        // A blank category keeps every hit. groupBy keeps yards in order of first appearance; for
        // example, hits from yards 3, 5, 3 give yard 3 with two parts and then yard 5. The city
        // comes from the first hit. Entries in knownYards are added or replaced here, not removed.
        feedYards.value = parts.filter { category.isBlank() || it.categoryCode == category }
            .groupBy { it.yard.id }
            .map { (id, hits) ->
                val yard = hits.first().yard
                YardDto(id = id, slug = yard.slug, name = yard.name, city = hits.first().cityName, address = yard.address, parts = hits)
            }
            .onEach { knownYards[it.id] = it }
    }

    suspend fun loadPartDetails(
        part: PartDto, detailTitle: MutableState<String>, detailYardName: MutableState<String>,
        detailPhone: MutableState<String>, detailAddress: MutableState<String>, detailPrice: MutableState<String>,
        detailLoading: MutableState<Boolean>, detailError: MutableState<String?>, showDetail: MutableState<Boolean>,
    ) {
        detailLoading.value = true
        detailError.value = null
        // The detail view opens before the load, so it shows the loading state first.
        showDetail.value = true
        val full = runCatching { donorApi.part(part.id) }.getOrNull()
        detailLoading.value = false
        // On failure the fields keep the values of the previously shown part.
        if (full == null) {
            detailError.value = "Не удалось загрузить деталь"
            return
        }
        detailTitle.value = full.title
        detailYardName.value = full.yard.name
        detailPhone.value = full.yard.phone
        detailAddress.value = full.yard.address
        detailPrice.value = rub(full.price)
    }

    suspend fun refreshNearbyYards(
        region: String, nearbyLoading: MutableState<Boolean>, nearbyYards: MutableState<List<YardDto>>,
        toastMessage: MutableState<String?>,
    ) {
        nearbyLoading.value = true
        // The loader writes its result straight into nearbyYards; the flag is reset once it
        // returns.
        YardSuggestionLoader(this, region, nearbyYards).load()
        nearbyLoading.value = false
        // Nearby yards are recorded so that favourites of them get real titles.
        nearbyYards.value.forEach { knownYards[it.id] = it }
        if (nearbyYards.value.isEmpty()) toastMessage.value = "Разборок рядом не найдено"
    }

    /** The radius is kept only in its state: the portal lists the yards of the region. */
    suspend fun loadNearbyYards(
        region: String, radius: Int, nearbyLoading: MutableState<Boolean>, nearbyYards: MutableState<List<YardDto>>,
        toastMessage: MutableState<String?>,
    ) = refreshNearbyYards(region, nearbyLoading, nearbyYards, toastMessage)

    /** Phone-and-code login; with a name given, an unknown phone is registered. */
    suspend fun loginBuyer(
        phone: String, name: String, code: String, isBuyerLoggedIn: MutableState<Boolean>, buyerCity: MutableState<String>,
    ) {
        // A login is tried first. Only when it yields null and a name was given is the same phone
        // and code sent as a registration.
        val resp = BuyerAuthAction(this, phone, code, name, mutableStateOf("login"))
            ?: if (name.isNotBlank()) BuyerAuthAction(this, phone, code, name, mutableStateOf("register")) else null
        // When both attempts fail, or the login fails and no name was given, nothing changes.
        if (resp == null) return
        isBuyerLoggedIn.value = true
        // A blank city in the reply keeps the city already chosen.
        if (resp.buyer.citySlug.isNotBlank()) buyerCity.value = resp.buyer.citySlug
    }

    suspend fun toggleNotifications(notificationsEnabled: MutableState<Boolean>, toastMessage: MutableState<String?>) {
        notificationsEnabled.value = !notificationsEnabled.value
        val token = PushState.token
        // Registration happens only when notifications are switched on and a push token has
        // arrived. Switching off sends nothing to the portal here.
        if (notificationsEnabled.value && token != null) RegisterPushCoroutine(this, token)
        toastMessage.value = if (notificationsEnabled.value) "Уведомления включены" else "Уведомления выключены"
    }

    /** The subscription is a preference kept on the device; no purchase is made here. */
    suspend fun toggleSubscription(subscriptionActive: MutableState<Boolean>, toastMessage: MutableState<String?>) {
        subscriptionActive.value = !subscriptionActive.value
        // apply writes asynchronously. The toggle takes effect in the state at once.
        settings().edit().putBoolean("subscription", subscriptionActive.value).apply()
        toastMessage.value = if (subscriptionActive.value) "Подписка включена" else "Подписка выключена"
    }

    /**
     * This is a private preferences file on the device, separate from the bundled
     * settings.properties.
     */
    fun settings(): SharedPreferences = getSharedPreferences("donor_settings", MODE_PRIVATE)

    suspend fun detectCity(
        context: Context, yardCity: MutableState<String>, buyerCity: MutableState<String>, statusMessage: MutableState<String?>,
    ) {
        val city = nearestCity(context)
        if (city == null) {
            statusMessage.value = "Не удалось определить город"
            return
        }
        // The yard city is stored by name, and the buyer city by slug.
        yardCity.value = city.name
        buyerCity.value = city.slug
        statusMessage.value = "Город: ${city.name}"
    }

    /** The seeded city nearest to the device's last known location, or null. */
    private suspend fun nearestCity(context: Context): CityDto? {
        val lm = context.getSystemService(LocationManager::class.java) ?: return null
        // Each enabled provider is asked for its last fix. runCatching drops a provider that
        // throws, such as one refused for missing location permission, and the newest fix by time
        // wins.
        val loc = lm.getProviders(true)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time } ?: return null
        // A failed city list yields null, like a missing location.
        val cities = runCatching { withContext(Dispatchers.IO) { donorApi.cities() } }.getOrNull() ?: return null
        // Longitude differences are scaled by the cosine of the latitude. For example, at 60° the
        // cosine is 0.5, so one degree east counts like half a degree north.
        val k = cos(Math.toRadians(loc.latitude))
        // Squared distances are compared, which gives the same order as true distances. An empty
        // city list returns null.
        return cities.minByOrNull { (it.lat - loc.latitude).pow(2) + ((it.lon - loc.longitude) * k).pow(2) }
    }

    suspend fun saveBuyerCity(city: String, statusMessage: MutableState<String?>) {
        val ok = runCatching { donorApi.saveBuyerCity(city) }.isSuccess
        statusMessage.value = if (ok) "Город сохранён: $city" else "Не удалось сохранить город"
    }

    suspend fun saveYardCity(city: String, statusMessage: MutableState<String?>) {
        val ok = runCatching { donorApi.saveYardCity(city) }.isSuccess
        statusMessage.value = if (ok) "Город сохранён: $city" else "Не удалось сохранить город"
    }

    fun toggleDarkTheme(darkTheme: MutableState<Boolean>, settingsMessage: MutableState<String?>) {
        // Only the state is flipped. Nothing is written to the preferences here.
        darkTheme.value = !darkTheme.value
        settingsMessage.value = if (darkTheme.value) "Тёмная тема включена" else "Тёмная тема выключена"
    }

    suspend fun deleteBuyerAccount(accountDeleted: MutableState<Boolean>, toastMessage: MutableState<String?>) {
        // A null password means no password field is sent. A failure leaves accountDeleted false.
        val ok = runCatching { donorApi.deleteAccount(null) }.isSuccess
        accountDeleted.value = ok
        toastMessage.value = if (ok) "Аккаунт удалён" else "Не удалось удалить аккаунт"
    }

    suspend fun sendPartRequest(text: String, region: String, notificationsEnabled: Boolean, toastMessage: MutableState<String?>) {
        // The text goes in as the description, with no part, name, brand or phone, and the
        // notifications flag fills the urgent field.
        val created = runCatching { donorApi.createRequest(null, "", "", text, "", notificationsEnabled, region) }.getOrNull()
        toastMessage.value = if (created != null) "Заявка №${created.number} отправлена" else "Не удалось отправить заявку"
    }

    /**
     * Any failure of the suggestion lookups gives an empty list.
     */
    suspend fun suggestMakes(query: String): List<SuggestItem> = runCatching { SuggestMakesAction(this, query) }.getOrDefault(emptyList())
    suspend fun suggestModels(make: String, query: String): List<SuggestItem> =
        runCatching { SuggestModelsTask(this).run(make, query) }.getOrDefault(emptyList())

    /** Titles of parts that match the text, each once. */
    suspend fun suggestPartTitles(query: String): List<SuggestItem> =
        (PartsQueryFetcher("", "", query, "", "", "", mutableStateOf(""), this)() ?: emptyList())
            .distinctBy { it.title }.map { SuggestItem(it.id.toString(), it.title, it.categoryLabel) }

    suspend fun loginYard(
        phone: String, code: String, isYardLoggedIn: MutableState<Boolean>, yardName: MutableState<String>,
        yardId: MutableState<String>, yardCity: MutableState<String>, yardVerified: MutableState<Boolean>,
        yardAddress: MutableState<String>, yardPhone: MutableState<String>, inventory: MutableState<List<InventoryItemDto>>,
    ) {
        // A null login result returns before any state is touched.
        val auth = LoginRequest(this, phone, code)() ?: return
        yardName.value = auth.yard.name
        yardId.value = auth.yard.id.toString()
        yardVerified.value = auth.emailVerified
        yardAddress.value = auth.yard.address
        yardPhone.value = auth.yard.phone
        // When the profile cannot be loaded, yardCity keeps its current value.
        loadProfileRequest(this)?.let { yardCity.value = it.city }
        inventory.value = YardPartsFetcher(this)()
        // The logged-in flag is set last, after the profile and inventory are in place.
        isYardLoggedIn.value = true
    }

    suspend fun updateRequestStatus(requestId: Int, status: String, yardRequests: MutableState<List<RequestEventDto>>) =
        refreshRequests(this, requestId, status, yardRequests)

    fun saveDraft(draft: PartDraft) = draftStore.save(draft)

    /** Puts the city of the device's location at the head of the draft's comment. */
    fun fillPartLocation(context: Context, partDraft: MutableState<PartDraft>) {
        // Returns at once. The location lookup and the draft update run later in appScope.
        appScope.launch {
            // Without a city, the draft is left as it is.
            val city = nearestCity(context) ?: return@launch
            // The draft is read after the lookup, so edits made while it ran are kept.
            val draft = partDraft.value
            // For example, the comment "бампер" becomes "Город: Омск" followed by a line break and
            // "бампер". An empty comment becomes just "Город: Омск", because trimEnd removes the
            // trailing line break.
            DraftSaveLambda(this@DonorApp, partDraft)(draft.copy(comment = "Город: ${city.name}\n${draft.comment}".trimEnd()))
        }
    }

    fun takePartPhoto(context: Context, partDraft: MutableState<PartDraft>) =
        (context as MainActivity).cameraPermission.launch(Manifest.permission.CAMERA)

    @Suppress("UNCHECKED_CAST")
    fun pickPartPhotos(context: Context, partDraft: MutableState<PartDraft>) =
        YardActionLambda(context as MainActivity, mutableStateOf(null), context, this, partDraft as MutableState<Any?>)()

    /** Throws when the portal refuses, so the caller stays logged in. */
    suspend fun logoutYard() = yardLogout(this)

    suspend fun resendEmailVerification() = resendVerificationRunner(this)

    suspend fun confirmYardCode(
        code: String, isYardLoggedIn: MutableState<Boolean>, isYardMode: MutableState<Boolean>, route: MutableState<String>,
    ) {
        // A failed confirmation returns with every state unchanged.
        runCatching { donorApi.confirmCode(code) }.getOrNull() ?: return
        isYardLoggedIn.value = true
        isYardMode.value = true
        // On success the yard mode opens on the "inv" route.
        route.value = "inv"
    }
}
