/*
 * Chooses which screen to draw from two shared values: the isYardMode flag and the route string.
 * Every piece of UI state is a MutableState owned by the caller. Screens get plain values plus
 * callbacks. Each callback either writes state directly or starts a coroutine on the given scope
 * that passes the MutableState holders to a DonorApp method, which updates them. Changing
 * isYardMode or route triggers recomposition, which swaps the screen. That is why mode switches
 * set both values together, so the next pass lands on the intended screen.
 */
package app.actions

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp
import ru.welvirix.app.MainActivity
import ru.welvirix.app.data.HomeStatsDto
import ru.welvirix.app.data.InventoryItemDto
import ru.welvirix.app.data.MyRequestDto
import ru.welvirix.app.data.PartDraft
import ru.welvirix.app.data.RequestEventDto
import ru.welvirix.app.data.TopYardsDto
import ru.welvirix.app.data.YardDto
import ru.welvirix.app.ui.BuyerProfileScreen
import ru.welvirix.app.ui.FeedScreen
import ru.welvirix.app.ui.InventoryScreen
import ru.welvirix.app.ui.LoginScreen
import ru.welvirix.app.ui.MyRequestsScreen
import ru.welvirix.app.ui.PartEditorScreen
import ru.welvirix.app.ui.SearchScreen
import ru.welvirix.app.ui.YardProfileScreen
import ru.welvirix.app.ui.YardRequestsScreen

/**
 * Picks the screen for the current mode and route. Yard screens other than the profile
 * require a yard login first.
 */
@Composable
fun MainContent(
    app: DonorApp,
    scope: CoroutineScope,
    activity: MainActivity,
    context: Context,
    isYardMode: MutableState<Boolean>,
    route: MutableState<String>,
    feedYards: MutableState<List<YardDto>>,
    selectedYardIds: MutableState<Set<Long>>,
    searchQuery: MutableState<String>,
    sortLabel: MutableState<String>,
    categoryFilter: MutableState<String>,
    topYards: MutableState<TopYardsDto?>,
    statusMessage: MutableState<String?>,
    isSearching: MutableState<Boolean>,
    searchError: MutableState<String?>,
    hasSearched: MutableState<Boolean>,
    region: MutableState<String>,
    isOffline: MutableState<Boolean>,
    detailTitle: MutableState<String>,
    detailYardName: MutableState<String>,
    detailPhone: MutableState<String>,
    detailAddress: MutableState<String>,
    detailPrice: MutableState<String>,
    detailLoading: MutableState<Boolean>,
    detailError: MutableState<String?>,
    showDetail: MutableState<Boolean>,
    nearbyLoading: MutableState<Boolean>,
    nearbyYards: MutableState<List<YardDto>>,
    toastMessage: MutableState<String?>,
    selectedItem: MutableState<YardDto?>,
    myRequests: MutableState<List<MyRequestDto>>,
    isBuyerLoggedIn: MutableState<Boolean>,
    buyerPhone: MutableState<String>,
    buyerName: MutableState<String>,
    buyerRequestsCount: MutableState<Int>,
    buyerCity: MutableState<String>,
    showLoginSheet: MutableState<Boolean>,
    buyerCode: MutableState<String>,
    notificationsEnabled: MutableState<Boolean>,
    subscriptionActive: MutableState<Boolean>,
    pendingLocationAction: MutableState<(() -> Unit)?>,
    showLocationRationale: MutableState<Boolean>,
    yardCity: MutableState<String>,
    darkTheme: MutableState<Boolean>,
    settingsMessage: MutableState<String?>,
    accountDeleted: MutableState<Boolean>,
    homeStats: MutableState<HomeStatsDto?>,
    homeMessage: MutableState<String?>,
    showFilters: MutableState<Boolean>,
    requestText: MutableState<String>,
    nearbyRadius: MutableState<Int>,
    isYardLoggedIn: MutableState<Boolean>,
    yardName: MutableState<String>,
    yardId: MutableState<String>,
    yardVerified: MutableState<Boolean>,
    yardAddress: MutableState<String>,
    yardPhone: MutableState<String>,
    inventory: MutableState<List<InventoryItemDto>>,
    showLoginHelp: MutableState<Boolean>,
    partDraft: MutableState<PartDraft>,
    yardRequests: MutableState<List<RequestEventDto>>,
    showPlans: MutableState<Boolean>,
    inventoryMessage: MutableState<String>,
    inventoryStatus: MutableState<String>,
    inventoryLoading: MutableState<Boolean>,
    isInventoryOffline: MutableState<Boolean>,
) {
    // The buyer side, with no login gate. Buyer routes are "feed", "my" and "profile". Any other
    // route value, including one that only the yard side uses, falls through to SearchScreen.
    if (!isYardMode.value) {
        // Each branch passes positional callbacks, so their order must match the parameter order
        // of the screen being called.
        when (route.value) {
            "feed" -> FeedScreen(
                feedYards.value,
                selectedYardIds.value,
                { yardId -> scope.launch { app.toggleFavoriteYard(yardId, selectedYardIds, statusMessage) } },
                searchQuery.value,
                sortLabel.value,
                { query, sort ->
                    searchQuery.value = query
                    // The new query and sort are stored before the search starts. The launched
                    // search reads these holders, so it sees the values just assigned. The
                    // category and region already held in state still apply.
                    sortLabel.value = sort
                    scope.launch {
                        // searchParts gets the holders for progress, error, searched-once, offline
                        // and result list, and writes its results back into them. The screen only
                        // sees the new results after recomposition.
                        app.searchParts(
                            searchQuery.value, sortLabel.value, categoryFilter.value, region.value,
                            isSearching, searchError, hasSearched, isOffline, feedYards,
                        )
                    }
                },
                topYards.value,
                { part ->
                    scope.launch {
                        // This composable shows none of the detail fields itself. It only hands
                        // their holders over so the call can fill them and set showDetail.
                        app.loadPartDetails(
                            part, detailTitle, detailYardName, detailPhone, detailAddress, detailPrice,
                            detailLoading, detailError, showDetail,
                        )
                    }
                },
                { scope.launch { app.refreshNearbyYards(region.value, nearbyLoading, nearbyYards, toastMessage) } },
                categoryFilter.value,
                { selectedItem.value = it },
            )
            "my" -> MyRequestsScreen(
                myRequests.value,
                { },
            )
            "profile" -> BuyerProfileScreen(
                {
                    // Switching to yard mode with route "profile" skips the yard login gate, so
                    // YardProfileScreen appears even when no yard is logged in.
                    isYardMode.value = true
                    route.value = "profile"
                },
                { url -> activity.openLink(url) },
                isBuyerLoggedIn.value,
                buyerPhone.value,
                buyerName.value,
                { showLoginSheet.value = true },
                { showLoginSheet.value = false },
                {
                    scope.launch {
                        // The login reads the current phone, name and code at the time of the tap.
                        // It reports its result through isBuyerLoggedIn and buyerCity, which this
                        // function only reads.
                        app.loginBuyer(buyerPhone.value, buyerName.value, buyerCode.value, isBuyerLoggedIn, buyerCity)
                    }
                },
                { scope.launch { app.toggleNotifications(notificationsEnabled, toastMessage) } },
                { scope.launch { app.toggleSubscription(subscriptionActive, toastMessage) } },
                buyerRequestsCount.value,
                buyerCity.value,
                { activity.requestLocationPermission(pendingLocationAction, showLocationRationale) },
                {
                    // City detection is not started directly. It is wrapped in a lambda and handed
                    // to withLocationPermission along with the pendingLocationAction holder.
                    activity.withLocationPermission(pendingLocationAction) {
                        // detectCity gets both the yard and buyer city holders, plus statusMessage
                        // for feedback.
                        scope.launch { app.detectCity(context, yardCity, buyerCity, statusMessage) }
                    }
                },
                { scope.launch { app.saveBuyerCity(buyerCity.value, statusMessage) } },
                { app.toggleDarkTheme(darkTheme, settingsMessage) },
                { toastMessage.value = null },
                { scope.launch { app.deleteBuyerAccount(accountDeleted, toastMessage) } },
                { toastMessage.value = null },
            )
            else -> SearchScreen(
                feedYards.value,
                { selectedItem.value = it },
                { query, sort, category, newRegion ->
                    searchQuery.value = query
                    // All four filters are written before the route changes. As a result, the
                    // FeedScreen shown on the next recomposition and the search started here use
                    // the same filter values.
                    sortLabel.value = sort
                    categoryFilter.value = category
                    region.value = newRegion
                    route.value = "feed"
                    scope.launch {
                        app.searchParts(
                            searchQuery.value, sortLabel.value, categoryFilter.value, region.value,
                            isSearching, searchError, hasSearched, isOffline, feedYards,
                        )
                    }
                },
                {
                    isYardMode.value = true
                    // This has the same effect as the buyer profile's switch: yard mode on the
                    // profile route, which bypasses the login screen.
                    route.value = "profile"
                },
                homeMessage.value,
                { showFilters.value = !showFilters.value },
                {
                    // Sending a part request requires a buyer login. Without one, only the login
                    // sheet opens. The text stays in requestText and is not sent; the user has to
                    // trigger the send again after logging in.
                    if (!isBuyerLoggedIn.value) {
                        showLoginSheet.value = true
                    } else {
                        scope.launch {
                            // The current notificationsEnabled value is sent along with the
                            // request text and region.
                            app.sendPartRequest(requestText.value, region.value, notificationsEnabled.value, toastMessage)
                        }
                    }
                },
                {
                    scope.launch {
                        // This uses nearbyRadius. The refresh callbacks use refreshNearbyYards,
                        // which only takes the region.
                        app.loadNearbyYards(region.value, nearbyRadius.value, nearbyLoading, nearbyYards, toastMessage)
                    }
                },
                if (isOffline.value) "Нет сети. Показаны последние данные, если они уже были загружены." else null,
                selectedYardIds.value,
                { yardId -> scope.launch { app.toggleFavoriteYard(yardId, selectedYardIds, statusMessage) } },
                { query -> app.suggestMakes(query) },
                { make, query -> app.suggestModels(make, query) },
                topYards.value,
                { part ->
                    scope.launch {
                        app.loadPartDetails(
                            part, detailTitle, detailYardName, detailPhone, detailAddress, detailPrice,
                            detailLoading, detailError, showDetail,
                        )
                    }
                },
                { scope.launch { app.refreshNearbyYards(region.value, nearbyLoading, nearbyYards, toastMessage) } },
                homeStats.value,
                {
                    // The feed search is rerun with whatever query, sort, category and region are
                    // already in state.
                    route.value = "feed"
                    scope.launch {
                        app.searchParts(
                            searchQuery.value, sortLabel.value, categoryFilter.value, region.value,
                            isSearching, searchError, hasSearched, isOffline, feedYards,
                        )
                    }
                },
                {
                    // The category is cleared before the search starts, so the launched search
                    // runs with an empty category.
                    categoryFilter.value = ""
                    route.value = "feed"
                    scope.launch {
                        app.searchParts(
                            searchQuery.value, sortLabel.value, categoryFilter.value, region.value,
                            isSearching, searchError, hasSearched, isOffline, feedYards,
                        )
                    }
                },
            )
        }
    } else if (!isYardLoggedIn.value && route.value != "profile") {
        // This is reached only in yard mode, with no yard logged in, on a route other than
        // "profile". That means the "req" route, the "add" route and the inventory screen are all
        // gated behind a yard login.
        LoginScreen(
            { phone, code ->
                scope.launch {
                    // loginYard fills the yard identity fields and the inventory. Once it sets
                    // isYardLoggedIn to true, recomposition replaces this screen with the screen
                    // for the current route.
                    app.loginYard(
                        phone, code, isYardLoggedIn, yardName, yardId, yardCity, yardVerified,
                        yardAddress, yardPhone, inventory,
                    )
                }
            },
            {
                // Leaving the login screen returns to buyer mode on the feed. Without this, the
                // gate above would keep showing LoginScreen.
                isYardMode.value = false
                route.value = "feed"
            },
            { showLoginHelp.value = true },
        )
    } else {
        // This is reached when a yard is logged in, or when the route is "profile". Any route
        // other than "req", "add" or "profile" shows InventoryScreen. For example, "feed", which
        // the login screen's back action sets, shows inventory once a yard is logged in.
        // InventoryScreen also gets a flag that is true only when yardId is not blank.
        when (route.value) {
            "req" -> YardRequestsScreen(
                yardRequests.value,
                yardName.value,
                yardCity.value,
                { requestId, status -> scope.launch { app.updateRequestStatus(requestId, status, yardRequests) } },
            )
            "add" -> PartEditorScreen(
                partDraft.value,
                { draft ->
                    partDraft.value = draft
                    // Each edit is stored in state for the UI and also passed to saveDraft.
                    app.saveDraft(draft)
                },
                { activity.requestLocationPermission(pendingLocationAction, showLocationRationale) },
                { activity.withLocationPermission(pendingLocationAction) { app.fillPartLocation(context, partDraft) } },
                { app.takePartPhoto(context, partDraft) },
                { app.pickPartPhotos(context, partDraft) },
                { query -> app.suggestPartTitles(query) },
                { make, query -> app.suggestModels(make, query) },
            )
            "profile" -> YardProfileScreen(
                {
                    // This goes back to buyer mode on the buyer profile, mirroring the buyer
                    // side's switch into yard mode.
                    isYardMode.value = false
                    route.value = "profile"
                },
                {
                    scope.launch {
                        // isYardLoggedIn is cleared only after logoutYard returns. If logoutYard
                        // throws, the flag stays true.
                        app.logoutYard()
                        isYardLoggedIn.value = false
                        // Keeping route on "profile" means that after logout, YardProfileScreen is
                        // still shown rather than the login gate.
                        route.value = "profile"
                    }
                },
                yardName.value,
                yardId.value,
                yardVerified.value,
                yardAddress.value,
                yardPhone.value,
                { scope.launch { app.resendEmailVerification() } },
                { code -> scope.launch { app.confirmYardCode(code, isYardLoggedIn, isYardMode, route) } },
                { url -> activity.openLink(url) },
                { showPlans.value = true },
                { app.toggleDarkTheme(darkTheme, settingsMessage) },
                { toastMessage.value = null },
                city = yardCity.value,
                onRequestLocation = { activity.requestLocationPermission(pendingLocationAction, showLocationRationale) },
                onDetectCity = {
                    activity.withLocationPermission(pendingLocationAction) {
                        // This is the same detection call as on the buyer profile. It updates both
                        // city holders, whichever side started it.
                        scope.launch { app.detectCity(context, yardCity, buyerCity, statusMessage) }
                    }
                },
                onSaveCity = { scope.launch { app.saveYardCity(yardCity.value, statusMessage) } },
            )
            else -> InventoryScreen(
                inventory.value,
                { route.value = "add" },
                yardName.value,
                yardVerified.value,
                yardAddress.value,
                yardPhone.value,
                inventoryMessage.value,
                inventoryStatus.value,
                inventoryLoading.value,
                yardId.value.isNotBlank(),
                isInventoryOffline.value,
                { route.value = "req" },
                { showPlans.value = true },
            )
        }
    }
}
