package ru.welvirix.app

import android.app.Application
import android.content.Context
import androidx.compose.runtime.MutableState
import ru.welvirix.app.data.DraftStore
import ru.welvirix.app.data.InventoryItemDto
import ru.welvirix.app.data.PartDraft
import ru.welvirix.app.data.PartDto
import ru.welvirix.app.data.RequestEventDto
import ru.welvirix.app.data.TokenStore
import ru.welvirix.app.data.YardDto
import ru.welvirix.app.ui.SuggestItem

private const val PORTAL = "The parts portal: API client, DonorApp and the stub server"

/** The application: stores, the portal client and the actions of the main screens. */
class DonorApp : Application() {
    lateinit var tokenStore: TokenStore
        private set
    lateinit var draftStore: DraftStore
        private set
    val localStore: TokenStore get() = tokenStore
    val donorApi: DonorApi by lazy { DonorApi(tokenStore) }

    fun tokenStore(): TokenStore = tokenStore
    fun draftStore(): DraftStore = draftStore
    fun api(): DonorApi = donorApi

    override fun onCreate() {
        super.onCreate()
        tokenStore = TokenStore(this)
        draftStore = DraftStore(this)
    }

    suspend fun toggleSelectedYard(yardId: Long, selectedYardIds: MutableState<Set<Long>>, statusMessage: MutableState<String?>): Unit = TODO(PORTAL)

    suspend fun searchParts(
        query: String, sort: String, category: String, region: String,
        isSearching: MutableState<Boolean>, searchError: MutableState<String?>, hasSearched: MutableState<Boolean>,
        isOffline: MutableState<Boolean>, feedYards: MutableState<List<YardDto>>,
    ): Unit = TODO(PORTAL)

    suspend fun loadPartDetails(
        part: PartDto, detailTitle: MutableState<String>, detailYardName: MutableState<String>,
        detailPhone: MutableState<String>, detailAddress: MutableState<String>, detailPrice: MutableState<String>,
        detailLoading: MutableState<Boolean>, detailError: MutableState<String?>, showDetail: MutableState<Boolean>,
    ): Unit = TODO(PORTAL)

    suspend fun refreshNearbyYards(
        region: String, nearbyLoading: MutableState<Boolean>, nearbyYards: MutableState<List<YardDto>>,
        toastMessage: MutableState<String?>,
    ): Unit = TODO(PORTAL)

    suspend fun loadNearbyYards(
        region: String, radius: Int, nearbyLoading: MutableState<Boolean>, nearbyYards: MutableState<List<YardDto>>,
        toastMessage: MutableState<String?>,
    ): Unit = TODO(PORTAL)

    suspend fun loginBuyer(
        phone: String, name: String, code: String, isBuyerLoggedIn: MutableState<Boolean>, buyerCity: MutableState<String>,
    ): Unit = TODO(PORTAL)

    suspend fun toggleNotifications(notificationsEnabled: MutableState<Boolean>, toastMessage: MutableState<String?>): Unit = TODO(PORTAL)
    suspend fun toggleSubscription(subscriptionActive: MutableState<Boolean>, toastMessage: MutableState<String?>): Unit = TODO(PORTAL)

    suspend fun detectCity(
        context: Context, yardCity: MutableState<String>, buyerCity: MutableState<String>, statusMessage: MutableState<String?>,
    ): Unit = TODO("Buyer: login and account, watches, purchases, alerts, city and settings")

    suspend fun saveBuyerCity(city: String, statusMessage: MutableState<String?>): Unit = TODO(PORTAL)
    suspend fun saveYardCity(city: String, statusMessage: MutableState<String?>): Unit = TODO(PORTAL)
    fun toggleDarkTheme(darkTheme: MutableState<Boolean>, settingsMessage: MutableState<String?>): Unit = TODO(PORTAL)
    suspend fun deleteBuyerAccount(accountDeleted: MutableState<Boolean>, toastMessage: MutableState<String?>): Unit = TODO(PORTAL)

    suspend fun sendPartRequest(text: String, region: String, notificationsEnabled: Boolean, toastMessage: MutableState<String?>): Unit =
        TODO(PORTAL)

    suspend fun suggestMakes(query: String): List<SuggestItem> = TODO(PORTAL)
    suspend fun suggestModels(make: String, query: String): List<SuggestItem> = TODO(PORTAL)
    suspend fun suggestPartTitles(query: String): List<SuggestItem> = TODO(PORTAL)

    suspend fun loginYard(
        phone: String, code: String, isYardLoggedIn: MutableState<Boolean>, yardName: MutableState<String>,
        yardId: MutableState<String>, yardCity: MutableState<String>, yardVerified: MutableState<Boolean>,
        yardAddress: MutableState<String>, yardPhone: MutableState<String>, inventory: MutableState<List<InventoryItemDto>>,
    ): Unit = TODO(PORTAL)

    suspend fun updateRequestStatus(requestId: Int, status: String, yardRequests: MutableState<List<RequestEventDto>>): Unit = TODO(PORTAL)

    fun saveDraft(draft: PartDraft): Unit = TODO(PORTAL)

    fun fillPartLocation(context: Context, partDraft: MutableState<PartDraft>): Unit =
        TODO("Yard mode: login, registration, inventory, part editor with photos and publishing, requests and profile")

    fun takePartPhoto(context: Context, partDraft: MutableState<PartDraft>): Unit =
        TODO("Camera, background work, push and crash reporting")

    fun pickPartPhotos(context: Context, partDraft: MutableState<PartDraft>): Unit =
        TODO("Yard mode: login, registration, inventory, part editor with photos and publishing, requests and profile")

    suspend fun logoutYard(): Unit = TODO(PORTAL)
    suspend fun syncYard(): Unit = TODO(PORTAL)

    suspend fun confirmYardCode(
        code: String, isYardLoggedIn: MutableState<Boolean>, isYardMode: MutableState<Boolean>, route: MutableState<String>,
    ): Unit = TODO(PORTAL)
}
