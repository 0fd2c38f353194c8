@file:JvmName("AppContent")

package app.actions

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import ru.welvirix.app.DonorApp
import ru.welvirix.app.MainActivity
import ru.welvirix.app.data.FeedFilter
import ru.welvirix.app.data.MakeDto
import ru.welvirix.app.data.ModelDto
import ru.welvirix.app.data.PartDto
import ru.welvirix.app.data.PartSearchHit
import ru.welvirix.app.data.StockModelDto
import ru.welvirix.app.data.YardBrief
import ru.welvirix.app.data.YardDto
import ru.welvirix.app.data.YardPageDto
import ru.welvirix.app.data.YardReviewDto
import ru.welvirix.app.data.YardSearchHit
import ru.welvirix.app.ui.BuyerTabs
import ru.welvirix.app.ui.DonorScaffold
import ru.welvirix.app.ui.YardTabs
import ru.welvirix.app.ui.darkPalette

/**
 * The root composable: the tab scaffold with the top bar and MainContent, then (stacked above it)
 * the buyer's and the yard's overlays, the menu, the tour, the toast and the splash. Every state lives in
 * [AppStates], created once per composition.
 */
@Composable
fun AppContent(app: DonorApp, activity: MainActivity) {
    val s = remember { AppStates(app) }
    activity.locationRationale = s.showLocationRationale
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The theme (ThemeSlotFunction → donorThemeComposable) reads its palette flag; it follows darkTheme.
    SideEffect { if (darkPalette.value != s.darkTheme.value) darkPalette.value = s.darkTheme.value }

    // Start-up: session flags and the splash pause, the alert badge poll, the home stats of the region.
    LaunchedEffect(Unit) { SessionCheck(app, s.isYardLoggedIn, s.isBuyerLoggedIn, s.showSplash).invoke(this) }
    LaunchedEffect(Unit) { AlertPollingCoroutine(app, s.alertCount) }
    LaunchedEffect(s.region.value) { HomeStatsLoader(s.isSearching, app, s.region, s.topYards, s.homeStats).invoke(this) }
    // The tour check reruns when the splash ends and when the mode or the yard login changes.
    LaunchedEffect(s.showSplash.value, s.isYardMode.value, s.isYardLoggedIn.value) {
        @Suppress("UNCHECKED_CAST")
        launch(
            block = TourCheckCoroutine(null, app, s.showSplash, s.isYardMode, s.isYardLoggedIn, s.tourVisible, s.tourIndex)
                as suspend CoroutineScope.() -> Unit,
        )
    }
    // Each message clears itself after a pause.
    LaunchedEffect(s.toastMessage.value) { clearMessageAfterDelay(s.toastMessage) }
    LaunchedEffect(s.statusMessage.value) { clearMessageAfterDelay(s.statusMessage) }
    LaunchedEffect(s.settingsMessage.value) { clearMessageAfterDelay(s.settingsMessage) }
    LaunchedEffect(s.buyerMessage.value) { clearMessageAfterDelay(s.buyerMessage) }
    // Logo/avatar outcomes (SaveProfileTask, deleteYardLogoFlow, avatar deletion) reach the toast too.
    LaunchedEffect(s.profileStatus.value) { if (s.profileStatus.value.isNotBlank()) s.toastMessage.value = s.profileStatus.value }

    // Back closes the topmost layer: the menu, then BackPressHandler's layers in its order, then the rest.
    val handlerLayerOpen = s.showLocationRationale.value || s.tourVisible.value || s.showFilters.value ||
        s.selectedItem.value != null || s.requestFormOpen.value || s.detailPart.value != null ||
        s.openDealId.value != null || s.hoursEditorOpen.value || s.yardSlug.value != null ||
        s.suggestionPath.value != null || s.showPlans.value
    val otherLayerOpen = s.menuOpen.value || MainActivity.cameraOpen.value || s.showLoginHelp.value ||
        s.cityPickerOpen.value || s.authPanel.value != null || s.showLoginSheet.value || s.showDetail.value ||
        s.panel.value.isNotEmpty()
    BackHandler(enabled = !s.showSplash.value && (handlerLayerOpen || otherLayerOpen)) {
        when {
            s.menuOpen.value -> s.menuOpen.value = false
            MainActivity.cameraOpen.value -> MainActivity.cameraOpen.value = false
            handlerLayerOpen -> BackPressHandler(
                app, s.showLocationRationale, s.tourVisible, s.isYardMode, s.isYardLoggedIn, s.showFilters,
                s.selectedItem, s.requestFormOpen, s.detailPart, s.openDealId, s.dealAnswer, s.hoursEditorOpen,
                s.yardSlug, s.suggestionPath, s.suggestionText, s.showPlans,
            ).invoke()
            s.showLoginHelp.value -> s.showLoginHelp.value = false
            s.cityPickerOpen.value -> s.cityPickerOpen.value = false
            s.authPanel.value != null || s.showLoginSheet.value -> {
                s.authPanel.value = null
                s.showLoginSheet.value = false
            }
            s.showDetail.value -> s.showDetail.value = false
            else -> s.panel.value = ""
        }
    }

    Box(Modifier.fillMaxSize()) {
        DonorScaffold(
            if (s.isYardMode.value) YardTabs else BuyerTabs,
            s.route.value,
            s.alertCount.value,
            !s.showSplash.value,
            { s.route.value = it },
        ) {
            Column(Modifier.fillMaxSize()) {
                if (!s.showSplash.value) ShellTopBar(s, app, scope)
                SearchBanner(s, app, scope)
                Box(Modifier.weight(1f)) {
                    MainContent(
                        app, scope, activity, context,
                        s.isYardMode, s.route, s.feedYards, s.selectedYardIds, s.searchQuery, s.sortLabel,
                        s.categoryFilter, s.topYards, s.statusMessage, s.isSearching, s.searchError, s.hasSearched,
                        s.region, s.isOffline, s.detailTitle, s.detailYardName, s.detailPhone, s.detailAddress,
                        s.detailPrice, s.detailLoading, s.detailError, s.showDetail, s.nearbyLoading, s.nearbyYards,
                        s.toastMessage, s.selectedItem, s.myRequests, s.isBuyerLoggedIn, s.buyerPhone, s.buyerName,
                        s.buyerRequestsCount, s.buyerCity, s.showLoginSheet, s.buyerCode, s.notificationsEnabled,
                        s.subscriptionActive, s.pendingLocationAction, s.showLocationRationale, s.yardCity,
                        s.darkTheme, s.settingsMessage, s.accountDeleted, s.homeStats, s.homeMessage, s.showFilters,
                        s.requestText, s.nearbyRadius, s.isYardLoggedIn, s.yardName, s.yardId, s.yardVerified,
                        s.yardAddress, s.yardPhone, s.inventory, s.showLoginHelp, s.partDraft, s.yardRequests,
                        s.showPlans, s.inventoryMessage, s.inventoryStatus, s.inventoryLoading, s.isInventoryOffline,
                    )
                }
            }
        }
        if (!s.showSplash.value) {
            BuyerCatalogOverlays(s, app, activity, scope)
            BuyerAccountOverlays(s, app, activity, scope)
            BuyerDirectoryOverlays(s, app, activity, scope)
            YardOverlays(s, app, activity, scope)
            MenuSheet(s, app, activity, context, scope)
            TourOverlay(s, app)
        }
        ToastLine(s)
        if (s.showSplash.value) SplashOverlay()
    }
}

/** Reads a Boolean flag; a state holding anything else throws. */
fun readFlag(s: MutableState<*>): Boolean = s.value as Boolean

fun writeFlag(s: MutableState<in Boolean>, b: Boolean) {
    s.value = b
}

fun writeTourVisible(s: MutableState<in Boolean>, b: Boolean) {
    s.value = b
}

/**
 * Stores the catalog filter and starts the part search with it. This returns at once; the search
 * runs in scope. Slot 7 is the city of the search. On success the stock by make (slot 5) and the
 * make chips (slot 6) are built from the parts found; a failed search keeps the old parts, sets
 * the empty flag and reports the error.
 */
fun searchCatalog(
    scope: CoroutineScope,
    feedItems: MutableState<List<PartSearchHit>>,
    feedPage: MutableState<Int>,
    feedEmpty: MutableState<Boolean>,
    feedError: MutableState<String?>,
    stockState: MutableState<List<YardSearchHit>>,
    makesState: MutableState<List<MakeDto>>,
    cityState: MutableState<String>,
    app: DonorApp,
    filterState: MutableState<FeedFilter>,
    sortState: MutableState<String>,
    q: String,
    make: String,
    model: String,
    rating: String,
    sort: String,
    status: String,
) {
    filterState.value = FeedFilter(q, make, model, rating, sort, status)
    sortState.value = sort
    feedPage.value = 1
    feedError.value = null
    scope.launch {
        PartsLoader(make, model, q, rating, sort, status, cityState, app, feedEmpty, feedItems).load()
        if (feedEmpty.value) {
            feedError.value = "Не удалось загрузить детали"
            return@launch
        }
        val byMake = feedItems.value.filter { it.makeName.isNotBlank() }.groupBy { it.makeName }
        stockState.value = byMake.map { (name, parts) ->
            YardSearchHit(
                slug = name,
                name = name,
                count = parts.size,
                models = parts.filter { it.modelName.isNotBlank() }.groupBy { it.modelName }
                    .map { (model, list) -> StockModelDto(model, model, list.size) },
            )
        }
        makesState.value = byMake.map { (name, parts) ->
            MakeDto(name, name, "${parts.size} шт.", parts.map { it.modelName }.filter { it.isNotBlank() }.distinct().map { ModelDto(it, it) })
        }
    }
}

/**
 * searchCatalog with the current filter: the text fields and status come from filterState, and a
 * null rating or sort too. defaults is the mask of the Java call form (bits 11-16: every text
 * argument of searchCatalog left to its default), which the nulls already express.
 */
fun searchCatalogWithDefaults(
    scope: CoroutineScope,
    feedItems: MutableState<List<PartSearchHit>>,
    feedPage: MutableState<Int>,
    feedEmpty: MutableState<Boolean>,
    feedError: MutableState<String?>,
    stockState: MutableState<List<YardSearchHit>>,
    makesState: MutableState<List<MakeDto>>,
    cityState: MutableState<String>,
    app: DonorApp,
    filterState: MutableState<FeedFilter>,
    sortState: MutableState<String>,
    rating: String? = null,
    sortArg: String? = null,
    @Suppress("UNUSED_PARAMETER") defaults: Int = 0,
) {
    val f = filterState.value
    searchCatalog(
        scope, feedItems, feedPage, feedEmpty, feedError, stockState, makesState, cityState, app, filterState, sortState,
        f.q, f.make, f.model, rating ?: f.rating, sortArg ?: f.sort, f.status,
    )
}

/**
 * Opens the public page of the yard slug with the given filters and page. The slug is stored and
 * the error cleared at once; the page loads in scope and its fields go into the states: name, info
 * line (address · hours · phone), total, pages, parts and makes. A failed load sets the error only.
 * The states are write-only here, so any state whose type accepts the value will do.
 */
fun openYardPage(
    scope: CoroutineScope,
    slugState: MutableState<in String?>,
    nameState: MutableState<in String>,
    infoState: MutableState<in String>,
    totalState: MutableState<in Int>,
    errorState: MutableState<in String?>,
    pagesState: MutableState<in Int>,
    partsState: MutableState<in List<PartSearchHit>>,
    app: DonorApp,
    makesState: MutableState<in List<YardSearchHit>>,
    slug: String,
    query: String,
    make: String,
    model: String,
    status: String,
    sort: String,
    page: Int,
) {
    slugState.value = slug
    errorState.value = null
    scope.launch {
        val local = mutableStateOf<YardPageDto?>(null)
        YardPageLoader(make, model, query, status, sort, page, app, slug, local).load()
        val dto = local.value
        if (dto == null) {
            errorState.value = "Не удалось открыть разборку"
            return@launch
        }
        nameState.value = dto.yard.name
        infoState.value = listOf(dto.yard.address, dto.yard.hours, dto.yard.phone).filter { it.isNotBlank() }.joinToString(" · ")
        totalState.value = dto.total
        pagesState.value = dto.pages
        partsState.value = dto.parts
        makesState.value = dto.makes
    }
}

/** Opens the dialer with the number; a device without a dialer ignores the call. */
fun dialPhone(activity: MainActivity, phone: String) {
    val number = phone.filter { it.isDigit() || it == '+' }
    try {
        activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    } catch (_: ActivityNotFoundException) {
    }
}

/**
 * Uploads a picked photo as the yard logo (target "logo") or the buyer avatar (any other target)
 * through SaveProfileTask. This returns at once: uploading and progress are set now, and the
 * upload runs in scope. On failure uploadError gets the task's message.
 */
fun uploadPhoto(
    scope: CoroutineScope,
    app: DonorApp,
    uploading: MutableState<in Boolean>,
    uploadError: MutableState<in String?>,
    uploadProgress: MutableState<in Float?>,
    target: String,
    file: File,
) {
    uploading.value = true
    uploadError.value = null
    uploadProgress.value = 0f
    scope.launch {
        // The task reloads the new logo or avatar URL into the states the screens show.
        val status = app.profileStatus
        SaveProfileTask(target, app, file, app.yardLogoUrl, app.buyerAvatar, status).run()
        val ok = status.value == "Сохранено"
        uploadProgress.value = if (ok) 1f else null
        uploadError.value = if (ok) null else status.value
        uploading.value = false
    }
}

/**
 * The fullest yard login by e-mail: loadYardInfo fills the yard states, then the e-mail, the
 * session token and the titles of the yard's parts follow, and authStage becomes person (the
 * account kind that signed in, "yard" from the login panel). A failed login sets authStage to
 * "error" and leaves the rest; the buyer's own name stays as it is either way.
 */
suspend fun yardEmailLogin(
    scope: CoroutineScope,
    app: DonorApp,
    email: String,
    password: String,
    person: String,
    loggedIn: MutableState<Boolean>,
    userEmail: MutableState<String?>,
    authStage: MutableState<String>,
    yardName: MutableState<String>,
    sessionToken: MutableState<String?>,
    @Suppress("UNUSED_PARAMETER") buyerName: MutableState<String>,
    yardEmail: MutableState<String>,
    yardLogoUrl: MutableState<String?>,
    emailVerified: MutableState<Boolean?>,
    activity: MainActivity,
    items: MutableState<List<String>>,
    reviewStatus: MutableState<String?>,
    reviewNote: MutableState<String?>,
    yardReviews: MutableState<List<YardReviewDto>>,
) {
    // loadYardInfo sets its first state only after a successful login.
    val signedIn = mutableStateOf(false)
    loadYardInfo(app, email, password, signedIn, yardName, yardEmail, yardLogoUrl, emailVerified, reviewStatus, reviewNote, yardReviews)
    val token = app.tokenStore.accessToken()
    if (!signedIn.value || token == null) {
        authStage.value = "error"
        activity.runOnUiThread { Toast.makeText(activity, "Неверный e-mail или пароль", Toast.LENGTH_SHORT).show() }
        return
    }
    loggedIn.value = true
    userEmail.value = email
    sessionToken.value = token
    authStage.value = person
    activity.runOnUiThread { Toast.makeText(activity, "Вход выполнен", Toast.LENGTH_SHORT).show() }
    // The parts load in their own coroutine, so the login result shows before them.
    scope.launch {
        items.value = withContext(Dispatchers.IO) { YardPartsFetcher(app)() }.map { it.title }
    }
}

private val reviewsJson = Json { ignoreUnknownKeys = true }

/** The yard's reviews kept in filesDir/yard-reviews.json; none when the file is absent or unreadable. */
fun cachedYardReviews(app: DonorApp): List<YardReviewDto> {
    val file = File(app.filesDir, "yard-reviews.json")
    if (!file.exists()) return emptyList()
    return runCatching { reviewsJson.decodeFromString<List<YardReviewDto>>(file.readText()) }.getOrDefault(emptyList())
}

/**
 * Quick results for the typed text. A blank text clears them; a failed search keeps the previous
 * results.
 */
suspend fun searchQueryRequest(app: DonorApp, value: String, resultsState: MutableState<List<PartDto>>) {
    if (value.isBlank()) {
        resultsState.value = emptyList()
        return
    }
    resultsState.value = withContext(Dispatchers.IO) {
        PartsQueryFetcher("", "", value.trim(), "", "", "", mutableStateOf(""), app)()
    } ?: return
}

/** Deletes the buyer account with the password: signedIn, confirmed and screen as in deleteAccountFlow. */
@Suppress("UNCHECKED_CAST")
fun DeleteAccountWithPassword(
    app: DonorApp,
    password: String,
    signedIn: MutableState<*>,
    confirmed: MutableState<*>,
    screen: MutableState<*>,
): suspend CoroutineScope.() -> Unit = {
    deleteAccountFlow(
        app, password, signedIn as MutableState<Boolean>, confirmed as MutableState<Boolean>, screen as MutableState<String>,
    )
}

/**
 * A yard-page action: "favorite" and "unfavorite" add or drop the yard on the server, any other
 * action is the text of a complaint about the yard. The outcome goes into actionState as a message.
 */
@Suppress("UNCHECKED_CAST")
fun YardActionTask(
    app: DonorApp,
    yardId: Int,
    action: String,
    actionState: MutableState<*>,
): suspend CoroutineScope.() -> Unit = {
    (actionState as MutableState<String?>).value = when (action) {
        "favorite", "unfavorite" -> {
            val add = action == "favorite"
            withContext(Dispatchers.IO) { updateYardFavoriteAction(add, app, YardBrief(id = yardId)) }
            if (add) "Добавлено в избранное" else "Убрано"
        }
        else -> {
            val ok = withContext(Dispatchers.IO) { runCatching { app.donorApi.report("YARD", yardId, action) }.isSuccess }
            if (ok) "Жалоба отправлена" else "Не удалось отправить жалобу"
        }
    }
}

/**
 * Creates a watch for the query, make and model. pinning is true while the request runs; on
 * success pin gets the watch label, and saved gets the outcome message either way.
 */
@Suppress("UNCHECKED_CAST")
fun CreateWatch(
    app: DonorApp,
    q: String,
    make: String,
    model: String,
    pin: MutableState<*>,
    pinning: MutableState<*>,
    saved: MutableState<*>,
): suspend CoroutineScope.() -> Unit = {
    val busy = pinning as MutableState<Boolean>
    busy.value = true
    val ok = withContext(Dispatchers.IO) { runCatching { app.donorApi.createWatch(q, make, model) }.isSuccess }
    busy.value = false
    if (ok) (pin as MutableState<String?>).value = listOf(make, model, q).filter { it.isNotBlank() }.joinToString(" ")
    (saved as MutableState<String?>).value = if (ok) "Подписка сохранена" else "Не удалось сохранить подписку"
}

/**
 * Sends a support request as a suggestion with topic as its category. On success the subject,
 * message and contact are cleared and sent becomes true; done gets the outcome either way.
 */
@Suppress("UNCHECKED_CAST")
fun SubmitSupportRequest(
    done: (Boolean) -> Unit,
    app: DonorApp,
    topic: String,
    text: String,
    contact: String,
    @Suppress("UNUSED_PARAMETER") fbType: MutableState<*>,
    fbSubject: MutableState<*>,
    fbMessage: MutableState<*>,
    fbContact: MutableState<*>,
    sent: MutableState<*>,
): suspend CoroutineScope.() -> Unit = {
    val error = withContext(Dispatchers.IO) {
        SendSuggestionTask(app, topic, text, contact, mutableStateOf(null), mutableStateOf(false), mutableStateOf(false)).run()
    }
    val ok = error == null
    if (ok) {
        (fbSubject as MutableState<String>).value = ""
        (fbMessage as MutableState<String>).value = ""
        (fbContact as MutableState<String>).value = ""
        (sent as MutableState<Boolean>).value = true
    }
    done(ok)
}

/** Yards of the region sorted by rating, for the nearby list; none on failure. */
class YardDirectoryFetcher(
    private val app: DonorApp,
    private val region: String,
) {
    suspend operator fun invoke(): List<YardDto> = PublicYardsFetcher(app, region, true, mutableStateOf(""))()
}
