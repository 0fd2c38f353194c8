package app.actions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.CityDto
import ru.welvirix.app.data.DealDto
import ru.welvirix.app.data.FeedFilter
import ru.welvirix.app.data.HomeStatsDto
import ru.welvirix.app.data.InventoryItemDto
import ru.welvirix.app.data.MakeDto
import ru.welvirix.app.data.MyRequestDto
import ru.welvirix.app.data.PartDraft
import ru.welvirix.app.data.PartDto
import ru.welvirix.app.data.PartSearchHit
import ru.welvirix.app.data.RequestEventDto
import ru.welvirix.app.data.TopYardsDto
import ru.welvirix.app.data.WatchDto
import ru.welvirix.app.data.YardDto
import ru.welvirix.app.data.YardReviewDto
import ru.welvirix.app.data.YardSearchHit

/**
 * Every state of the app, owned by AppContent (one object per composition). Each state has the
 * type the action classes that take it need; where a consumer wants the same concept under another
 * variance or nullability, the call site casts — the casts are noted per group.
 */
class AppStates(app: DonorApp) {

    // Navigation and auth. route: buyer "search"/"feed"/"my"/"profile", yard "inv"/"add"/"req"/"profile"
    // (LogoutAndReset takes it as MS<String?>). panel: "" none / directory / watches / purchases /
    // alerts / help / suggest / saved / account / yard. authPanel: null / "login" / "register" (buyer
    // or yard sheet by isYardMode; SearchAction takes it as MS<String>). pendingAction: "" / watch /
    // call / request, run after a buyer login. tourVisible/tourIndex: the guided tour.
    val isYardMode = mutableStateOf(false)
    val route = mutableStateOf("search")
    val panel = mutableStateOf("")
    val authPanel = mutableStateOf<String?>(null)
    val pendingAction = mutableStateOf("")
    val showSplash = mutableStateOf(true)
    val tourVisible = mutableStateOf(false)
    val tourIndex = mutableStateOf(0)
    val menuOpen = mutableStateOf(false)
    val isBuyerLoggedIn = mutableStateOf(false)
    val isYardLoggedIn = mutableStateOf(false)
    val showLoginSheet = mutableStateOf(false)
    val showLoginHelp = mutableStateOf(false)
    val showPlans = mutableStateOf(false)
    val showLocationRationale = mutableStateOf(false)
    val pendingLocationAction = mutableStateOf<(() -> Unit)?>(null)

    // Messages: the toast line shows the first non-null of toastMessage, statusMessage,
    // settingsMessage, buyerMessage (FavoriteToggleAction takes buyerMessage as MS<String>);
    // homeMessage is SearchScreen's own banner. darkTheme: AppContent copies it into the theme's
    // palette flag (ThemeKt.darkPalette).
    val toastMessage = mutableStateOf<String?>(null)
    val statusMessage = mutableStateOf<String?>(null)
    val settingsMessage = mutableStateOf<String?>(null)
    val buyerMessage = mutableStateOf<String?>(null)
    val homeMessage = mutableStateOf<String?>(null)
    val darkTheme = mutableStateOf(false)

    // Quick search and feed (MainContent): yards holding matching parts, favourite yards of the
    // feed (Long ids), search flags, home stats and top yards, nearby yards.
    val feedYards = mutableStateOf<List<YardDto>>(emptyList())
    val selectedYardIds = mutableStateOf<Set<Long>>(app.tokenStore.favoriteYardIds().map { it.toLong() }.toSet())
    val searchQuery = mutableStateOf("")
    val sortLabel = mutableStateOf("new")
    val categoryFilter = mutableStateOf("")
    val topYards = mutableStateOf<TopYardsDto?>(null)
    val homeStats = mutableStateOf<HomeStatsDto?>(null)
    val isSearching = mutableStateOf(false)
    val searchError = mutableStateOf<String?>(null)
    val hasSearched = mutableStateOf(false)
    val isOffline = mutableStateOf(false)
    val selectedItem = mutableStateOf<YardDto?>(null)
    val nearbyLoading = mutableStateOf(false)
    val nearbyYards = mutableStateOf<List<YardDto>>(emptyList())
    val nearbyRadius = mutableStateOf(50)
    val showFilters = mutableStateOf(false)

    // Detail and favourites: the quick card (showDetail + strings, MainContent) and the full detail
    // (detailPart); favourite ids from the TokenStore book; reportReason (SetValueCallback kind 1).
    val detailTitle = mutableStateOf("")
    val detailYardName = mutableStateOf("")
    val detailPhone = mutableStateOf("")
    val detailAddress = mutableStateOf("")
    val detailPrice = mutableStateOf("")
    val detailLoading = mutableStateOf(false)
    val detailError = mutableStateOf<String?>(null)
    val showDetail = mutableStateOf(false)
    val detailPart = mutableStateOf<PartDto?>(null)
    val favoritePartIds = mutableStateOf<Set<Int>>(app.tokenStore.favoritePartIds())
    val favoriteYardIds = mutableStateOf<Set<Int>>(app.tokenStore.favoriteYardIds())
    val reportReason = mutableStateOf("")

    // Catalog (showFilters panel): the searchCatalog states in its order — parts, page, empty
    // flag, error, stock by make, make chips — then the filter, sort, view ("form"/"feed") and the
    // quick results of the query field.
    val feedItems = mutableStateOf<List<PartSearchHit>>(emptyList())
    val feedPage = mutableStateOf(1)
    val feedEmpty = mutableStateOf(false)
    val feedError = mutableStateOf<String?>(null)
    val feedStock = mutableStateOf<List<YardSearchHit>>(emptyList())
    val feedMakes = mutableStateOf<List<MakeDto>>(emptyList())
    val feedFilter = mutableStateOf(FeedFilter())
    val feedSort = mutableStateOf("new")
    val catalogView = mutableStateOf("form")
    val quickResults = mutableStateOf<List<PartDto>>(emptyList())

    // Region and city: region is the city slug of every search ("" = all Russia); the city picker
    // with its query and loaded cities; the buyer's and the yard's own city.
    val region = mutableStateOf("")
    val regionName = mutableStateOf("Вся Россия")
    val cityPickerOpen = mutableStateOf(false)
    val cityQuery = mutableStateOf("")
    val cities = mutableStateOf<List<CityDto>>(emptyList())
    val buyerCity = mutableStateOf("")
    val yardCity = mutableStateOf("")

    // Public yard page (open while yardSlug != null): the openYardPage states in its order (slug,
    // name, info line, total, error, pages, parts, makes; SlugNavigator/SlugSearchHandler take them
    // as MS<Any?>), the page's filter and the header action message (YardActionHandler).
    val yardSlug = mutableStateOf<String?>(null)
    val yardPageName = mutableStateOf("")
    val yardPageInfo = mutableStateOf("")
    val yardPageTotal = mutableStateOf(0)
    val yardPageError = mutableStateOf<String?>(null)
    val yardPagePages = mutableStateOf(1)
    val yardPageParts = mutableStateOf<List<PartSearchHit>>(emptyList())
    val yardPageMakes = mutableStateOf<List<YardSearchHit>>(emptyList())
    val yardPageQuery = mutableStateOf("")
    val yardPageMake = mutableStateOf("")
    val yardPageModel = mutableStateOf("")
    val yardPageStatus = mutableStateOf("")
    val yardPageSort = mutableStateOf("new")
    val yardPagePage = mutableStateOf(1)
    val yardActionMessage = mutableStateOf<String?>(null)

    // Yard directory (panel "directory"): FlagSetAction / LaunchAction sel0 / RatingSubmitLambda.
    val directoryQuery = mutableStateOf("")
    val directoryRegion = mutableStateOf("")
    val directoryRating = mutableStateOf(false)
    val directoryYards = mutableStateOf<List<YardDto>>(emptyList())
    val directoryLoading = mutableStateOf(false)

    // Watches, deals, alerts (watches/saveSubscriptionTask take MS<List<Any>>, purchases too for
    // loadPurchasesTask, alerts is AlertsStateTask's MS<List<Any?>>; SearchAction takes
    // watchLabel/watchBusy/watchMessage untyped). openDealId/dealAnswer: the open purchase answer.
    val watches = mutableStateOf<List<WatchDto>>(emptyList())
    val watchMessage = mutableStateOf("")
    val watchLabel = mutableStateOf<String?>(null)
    val watchBusy = mutableStateOf(false)
    val watchSubject = mutableStateOf("")
    val watchKind = mutableStateOf("")
    val watchNote = mutableStateOf("")
    val purchases = mutableStateOf<List<DealDto>>(emptyList())
    val openDealId = mutableStateOf<Int?>(null)
    val dealAnswer = mutableStateOf<String?>(null)
    val alerts = mutableStateOf<List<String>>(emptyList())
    val alertCount = mutableStateOf(0)

    // Part requests: MainContent's requestText and "Мои заявки" list; the detail request form
    // (requestFormOpen, name/phone/message, its problem) and the created request ("Заявка №", id).
    val requestText = mutableStateOf("")
    val myRequests = mutableStateOf<List<MyRequestDto>>(emptyList())
    val buyerRequestsCount = mutableStateOf(0)
    val requestFormOpen = mutableStateOf(false)
    val requestName = mutableStateOf("")
    val requestPhone = mutableStateOf("")
    val requestMessage = mutableStateOf("")
    val requestError = mutableStateOf<String?>(null)
    val myRequest = mutableStateOf<Pair<String, Int>?>(null)

    // Buyer account: profile fields, the login sheet's fields (authLogin/authPassword/authName are
    // ProfileLoader's three strings), busy/error of the account panel, settings switches.
    // buyerAvatar is DonorApp's own state (SaveProfileTask refreshes it).
    val buyerPhone = mutableStateOf("")
    val buyerName = mutableStateOf("")
    val buyerEmail = mutableStateOf("")
    val buyerCode = mutableStateOf("")
    val buyerAvatar: MutableState<String?> = app.buyerAvatar
    val buyerBusy = mutableStateOf(false)
    val buyerError = mutableStateOf("")
    val authLogin = mutableStateOf("")
    val authPassword = mutableStateOf("")
    val authName = mutableStateOf("")
    val accountPassword = mutableStateOf("")
    val accountDeleted = mutableStateOf(false)
    val notificationsEnabled = mutableStateOf(false)
    val subscriptionActive = mutableStateOf(false)

    // Yard account: MainContent's profile/inventory/requests/draft; the e-mail login (LoginHandler:
    // userEmail, authStage, sessionToken, yardItemTitles; loginField/passwordField/authBusy),
    // registration (yardRegistered, submitting; RegistrationSubmitter takes yardEmailVerified as
    // MS<Boolean>, yardReview/yardReviewNote as MS<String>), profileFormFiller's fields (it takes
    // yardAddress as MS<String?>), hours editor. yardLogoUrl/profileStatus are DonorApp's own.
    val yardName = mutableStateOf("")
    val yardId = mutableStateOf("")
    val yardVerified = mutableStateOf(false)
    val yardAddress = mutableStateOf("")
    val yardPhone = mutableStateOf("")
    val yardEmail = mutableStateOf("")
    val yardLogoUrl: MutableState<String?> = app.yardLogoUrl
    val yardEmailVerified = mutableStateOf<Boolean?>(null)
    val yardReview = mutableStateOf<String?>(null)
    val yardReviewNote = mutableStateOf<String?>(null)
    val yardReviews = mutableStateOf<List<YardReviewDto>>(emptyList())
    val yardHours = mutableStateOf<String?>(null)
    val yardHasSchedule = mutableStateOf<Boolean?>(null)
    val yardProfileLoaded = mutableStateOf(false)
    val yardLoading = mutableStateOf(false)
    val hoursEditorOpen = mutableStateOf(false)
    val profileStatus: MutableState<String> = app.profileStatus
    val loginField = mutableStateOf("")
    val passwordField = mutableStateOf("")
    val authBusy = mutableStateOf(false)
    val userEmail = mutableStateOf<String?>(null)
    val authStage = mutableStateOf("")
    val sessionToken = mutableStateOf<String?>(null)
    val yardItemTitles = mutableStateOf<List<String>>(emptyList())
    val yardRegistered = mutableStateOf(false)
    val submitting = mutableStateOf(false)
    val inventory = mutableStateOf<List<InventoryItemDto>>(emptyList())
    val inventoryMessage = mutableStateOf("")
    val inventoryStatus = mutableStateOf("")
    val inventoryLoading = mutableStateOf(false)
    val isInventoryOffline = mutableStateOf(false)
    val yardRequests = mutableStateOf<List<RequestEventDto>>(emptyList())
    val partDraft = mutableStateOf(app.draftStore.load() ?: PartDraft())

    // Photos: logo/avatar upload (PickImageAction → PhotoCacheWriter → uploadPhoto), photoKind
    // "logo"/"avatar"; photoSlot routes the next camera shot (null = draft, "suggestion", or an
    // upload target); capturing while the camera shutter works. The camera overlay itself opens on
    // MainActivity.cameraOpen.
    val uploading = mutableStateOf(false)
    val uploadError = mutableStateOf<String?>(null)
    val uploadProgress = mutableStateOf<Float?>(null)
    val photoKind = mutableStateOf<String?>(null)
    val photoSlot = mutableStateOf<String?>(null)
    val capturing = mutableStateOf(false)

    // Suggestion and support (panel "suggest"): the suggestion form and the support tab.
    val suggestionPath = mutableStateOf<String?>(null)
    val suggestionCategory = mutableStateOf("")
    val suggestionText = mutableStateOf("")
    val suggestionContact = mutableStateOf("")
    val suggestionFlag = mutableStateOf(false)
    val suggestionAnonymous = mutableStateOf(false)
    val suggestionMessage = mutableStateOf("")
    val fbType = mutableStateOf("")
    val fbSubject = mutableStateOf("")
    val fbMessage = mutableStateOf("")
    val fbContact = mutableStateOf("")
    val supportSent = mutableStateOf(false)
}
