/*
 * Every public method funnels through get, post or upload into call, which runs send on
 * Dispatchers.IO and then turns the status and text into JSON with parse. The path alone decides
 * the session: a path under /api/yard/ sends the yard access token, and any other path sends the
 * buyer access token. Every request also sends the device's buyer token header. The login,
 * register, verify and refresh replies pass through yardSession or buyerSession, which store the
 * new tokens in the shared TokenStore before returning. Later calls read those tokens back. The
 * companion's baseUrl must be set before the first request, because send prefixes every path with
 * it.
 */
package ru.welvirix.app

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import ru.welvirix.app.data.AuthResponse
import ru.welvirix.app.data.BuyerAuthResponse
import ru.welvirix.app.data.BuyerDealsResponse
import ru.welvirix.app.data.BuyerDto
import ru.welvirix.app.data.CitiesResponse
import ru.welvirix.app.data.CityDto
import ru.welvirix.app.data.CreatedRequest
import ru.welvirix.app.data.DealDto
import ru.welvirix.app.data.HomeStatsDto
import ru.welvirix.app.data.HoursDto
import ru.welvirix.app.data.MakeDto
import ru.welvirix.app.data.MakesResponse
import ru.welvirix.app.data.MeDto
import ru.welvirix.app.data.MediaDocumentDto
import ru.welvirix.app.data.ModelDto
import ru.welvirix.app.data.ModelsResponse
import ru.welvirix.app.data.MyRequestDto
import ru.welvirix.app.data.MyRequestsResponse
import ru.welvirix.app.data.PartDraft
import ru.welvirix.app.data.PartDto
import ru.welvirix.app.data.PartResponse
import ru.welvirix.app.data.PartsPage
import ru.welvirix.app.data.RequestEventDto
import ru.welvirix.app.data.TokenStore
import ru.welvirix.app.data.TopYardsDto
import ru.welvirix.app.data.WatchDto
import ru.welvirix.app.data.WatchListDto
import ru.welvirix.app.data.YardDto
import ru.welvirix.app.data.YardFavListDto
import ru.welvirix.app.data.YardListResponse
import ru.welvirix.app.data.YardPageDto
import ru.welvirix.app.data.YardRequestsResponse
import ru.welvirix.app.ui.ScreenMapper

/**
 * Client of the parts portal's HTTP API. Yard calls (/api/yard/…) carry the yard session,
 * the rest the buyer session, or the device's buyer token when no buyer is logged in.
 * A failed call throws: IllegalStateException when the portal refuses it (4xx), IOException when the
 * portal can't be reached or fails (5xx), the one failure PublishDraftWorker retries.
 */
class DonorApi(private val tokens: TokenStore) {
    /**
     * One Json instance, set up by applying ScreenMapper(5) to the builder, serves decode,
     * encodeToJsonElement and the parsing of raw reply text alike.
     */
    val json: Json = Json { ScreenMapper(5).invoke(this) }

    /**
     * The !! throws NullPointerException when the reply has no "count". int throws when the value
     * is not an integer.
     */
    suspend fun alertCount(): Int = get("/api/alerts/count").jsonObject["count"]!!.jsonPrimitive.int
    /**
     * Each array element must be a primitive; content gives its text without quotes.
     */
    suspend fun alerts(): List<String> = get("/api/alerts").jsonObject["alerts"]!!.jsonArray.map { it.jsonPrimitive.content }
    suspend fun answerDeal(dealId: Int, answer: String) { post("/api/buyer/deals/$dealId", buildJsonObject { put("answer", answer) }) }
    suspend fun buyerDeals(): List<DealDto> = decode<BuyerDealsResponse>(get("/api/buyer/deals")).deals

    /**
     * The tokens in the reply are stored before the response is returned, so the next buyer call
     * already carries them.
     */
    suspend fun buyerRegister(login: String, password: String, name: String): BuyerAuthResponse =
        buyerSession(post("/api/buyer/register", buildJsonObject { put("login", login); put("password", password); put("name", name) }))
    suspend fun buyerLogin(login: String, password: String): BuyerAuthResponse =
        buyerSession(post("/api/buyer/login", buildJsonObject { put("login", login); put("password", password) }))
    /**
     * The stored buyer session is cleared only after the portal accepts the logout. When post
     * throws, the tokens stay.
     */
    suspend fun buyerLogout() { post("/api/buyer/logout"); tokens.clearBuyerSession() }
    suspend fun buyerMe(): BuyerDto = decode(get("/api/buyer/me"))
    suspend fun deleteAccount(password: String?) {
        // With a null password the lambda adds nothing, so the body is an empty JSON object.
        post("/api/buyer/delete", buildJsonObject { password?.let { put("password", it) } })
        tokens.clearBuyerSession()
    }
    suspend fun saveBuyerCity(citySlug: String) { call("PUT", "/api/buyer/city", buildJsonObject { put("citySlug", citySlug) }) }
    suspend fun deleteBuyerAvatar() { call("DELETE", "/api/buyer/avatar") }
    /**
     * The whole file is read into memory and sent as raw bytes with an image/jpeg content type.
     */
    suspend fun uploadBuyerAvatar(file: File) { upload("/api/buyer/avatar", file) }

    suspend fun createWatch(query: String, make: String = "", model: String = "", note: String = "") {
        // Blank make, model and note are sent as empty strings, not left out.
        post("/api/buyer/watches", buildJsonObject { put("query", query); put("make", make); put("model", model); put("note", note) })
    }
    suspend fun watches(): List<WatchDto> = decode<WatchListDto>(get("/api/buyer/watches")).watches

    suspend fun createRequest(
        partId: Int?, buyerName: String, carBrand: String, desc: String, buyerPhone: String, urgent: Boolean, region: String = "",
    ): CreatedRequest =
        decode(post("/api/requests", buildJsonObject {
            // A null partId is written as JSON null, not omitted.
            put("partId", partId); put("buyerName", buyerName); put("carBrand", carBrand)
            put("desc", desc); put("buyerPhone", buyerPhone); put("urgent", urgent); put("region", region)
        }))
    suspend fun myRequests(): List<MyRequestDto> = decode<MyRequestsResponse>(get("/api/buyer/requests")).requests

    suspend fun saveFavorite(partId: Int) { post("/api/buyer/favorites/$partId") }
    suspend fun dropFavorite(partId: Int) { call("DELETE", "/api/buyer/favorites/$partId") }
    /**
     * The reply list is decoded only so that a malformed reply throws; its content is discarded.
     */
    suspend fun favoriteYard(yardId: Int) { decode<YardFavListDto>(post("/api/buyer/favorite-yards/$yardId")) }
    suspend fun dropFavoriteYard(yardId: Int) { decode<YardFavListDto>(call("DELETE", "/api/buyer/favorite-yards/$yardId")) }

    /**
     * enc form-encodes the region, so a space becomes + and & becomes %26.
     */
    suspend fun homeStats(region: String): HomeStatsDto = decode(get("/api/home/stats?region=${enc(region)}"))
    suspend fun topYards(region: String): TopYardsDto = decode(get("/api/home/top-yards?region=${enc(region)}"))
    suspend fun cities(): List<CityDto> = decode<CitiesResponse>(get("/api/cities")).cities
    suspend fun suggestMakes(query: String): List<MakeDto> = decode<MakesResponse>(get("/api/makes?q=${enc(query)}")).makes
    suspend fun suggestModels(make: String, query: String): List<ModelDto> =
        decode<ModelsResponse>(get("/api/makes/${enc(make)}/models?q=${enc(query)}")).models

    /**
     * The query string is pasted in as given, so the caller must encode its values. The default
     * asks for 24 parts.
     */
    suspend fun parts(query: String = "limit=24"): PartsPage = decode(get("/api/parts?$query"))
    suspend fun part(id: Int): PartDto = decode<PartResponse>(get("/api/parts/$id")).part
    /**
     * /api/yards does not start with /api/yard/, because the next character is s, so this public
     * list uses the buyer session.
     */
    suspend fun publicYards(query: String, region: String, sort: String): List<YardDto> =
        decode<YardListResponse>(get("/api/yards?q=${enc(query)}&region=${enc(region)}&sort=${enc(sort)}")).yards
    /**
     * The slug is encoded, but the query is appended raw, as in parts.
     */
    suspend fun yard(slug: String, query: String): YardPageDto = decode(get("/api/yards/${enc(slug)}?$query"))
    suspend fun report(type: String, id: Int, reason: String) {
        post("/api/reports", buildJsonObject { put("type", type); put("id", id); put("reason", reason) })
    }
    suspend fun sendSuggestion(category: String, text: String, contact: String, file: File?, flag: Boolean, anonymous: Boolean) {
        post("/api/suggestions", buildJsonObject {
            put("category", category); put("text", text); put("contact", contact)
            put("flag", flag); put("anonymous", anonymous)
            // Without a file, "screenshot" is JSON null. With one, the whole file is read and
            // embedded as standard Base64 text.
            put("screenshot", file?.let { Base64.getEncoder().encodeToString(it.readBytes()) })
        })
    }
    suspend fun registerPush(token: String) { post("/api/push/register", buildJsonObject { put("token", token) }) }

    /**
     * Login, register and verify all store the returned yard tokens through yardSession.
     */
    suspend fun login(login: String, password: String): AuthResponse =
        yardSession(post("/api/yard/login", buildJsonObject { put("login", login); put("password", password) }))
    suspend fun register(
        password: String, email: String, name: String, login: String, phone: String, inn: String, address: String,
        documents: List<MediaDocumentDto>,
    ): AuthResponse = yardSession(post("/api/yard/register", buildJsonObject {
        put("password", password); put("email", email); put("name", name); put("login", login)
        put("phone", phone); put("inn", inn); put("address", address)
        // Documents are encoded with the same json instance as the replies.
        put("documents", json.encodeToJsonElement(documents))
    }))
    suspend fun confirmCode(code: String): AuthResponse = yardSession(post("/api/yard/verify", buildJsonObject { put("code", code) }))
    suspend fun resendEmailVerification() { post("/api/yard/verify/resend") }
    suspend fun logout() { post("/api/yard/logout"); tokens.clearSession() }
    suspend fun me(): MeDto = decode(get("/api/yard/me"))
    suspend fun saveYardCity(city: String) { call("PUT", "/api/yard/city", buildJsonObject { put("city", city) }) }
    suspend fun deleteYardLogo() { call("DELETE", "/api/yard/logo") }
    suspend fun uploadYardLogo(file: File) { upload("/api/yard/logo", file) }
    /**
     * The hours are sent as a bare JSON array, not wrapped in an object.
     */
    suspend fun saveHours(hours: List<HoursDto>) { call("PUT", "/api/yard/hours", json.encodeToJsonElement(hours)) }
    suspend fun yardParts(): List<PartDto> = decode<PartsPage>(get("/api/yard/parts")).parts
    suspend fun yardRequests(): List<RequestEventDto> = decode<YardRequestsResponse>(get("/api/yard/requests")).requests
    suspend fun requestAction(requestId: Int, status: String) {
        post("/api/yard/requests/$requestId", buildJsonObject { put("status", status) })
    }

    /** Creates the part from the draft, then adds each photo file to it. */
    suspend fun publishPart(draft: PartDraft, files: List<File>): PartDto {
        // Photos are uploaded one at a time after the part exists. If one upload throws, the part
        // and the photos before it remain on the portal, and the rest are not sent.
        val part = decode<PartResponse>(post("/api/yard/parts", json.encodeToJsonElement(draft))).part
        files.forEach { upload("/api/yard/parts/${part.id}/photos", it) }
        return part
    }

    private fun buyerSession(body: JsonElement): BuyerAuthResponse =
        decode<BuyerAuthResponse>(body).also { tokens.saveBuyerSession(it.accessToken, it.refreshToken) }

    private fun yardSession(body: JsonElement): AuthResponse =
        decode<AuthResponse>(body).also { tokens.saveSession(it.accessToken, it.refreshToken) }

    /**
     * A body that does not fit T throws the serialization library's exception.
     */
    private inline fun <reified T> decode(body: JsonElement): T = json.decodeFromJsonElement(body)

    /**
     * URLEncoder uses form encoding in UTF-8.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private suspend fun get(path: String) = call("GET", path)
    private suspend fun post(path: String, body: JsonElement? = null) = call("POST", path, body)

    /**
     * bytes takes precedence over body in send, so uploads go as image/jpeg, not JSON.
     */
    private suspend fun upload(path: String, file: File) = call("POST", path, bytes = file.readBytes())

    /** One request; a 401 with a stored refresh token refreshes the session once and retries. */
    private suspend fun call(method: String, path: String, body: JsonElement? = null, bytes: ByteArray? = null): JsonElement =
        withContext(Dispatchers.IO) {
            // For example, /api/yard/parts is a yard call, while /api/yards and /api/buyer/me are
            // buyer calls.
            val yard = path.startsWith("/api/yard/")
            val first = send(method, path, body, bytes, yard)
            // There is at most one retry. Only a 401 starts a refresh. When refresh fails, the
            // first 401 reaches parse and becomes IllegalStateException. Example: 401, then
            // refresh answers 200, then new tokens are stored, then a second send carries them,
            // and its status alone decides the result.
            if (first.first != 401 || !refresh(yard)) return@withContext parse(first, method, path)
            parse(send(method, path, body, bytes, yard), method, path)
        }

    private fun refresh(yard: Boolean): Boolean {
        // Without a stored refresh token for that session, no refresh request is made.
        val token = (if (yard) tokens.refreshToken() else tokens.buyerRefresh()) ?: return false
        // send is called directly rather than through call, so a 401 from the refresh endpoint
        // cannot start another refresh.
        val res = send("POST", if (yard) "/api/yard/refresh" else "/api/buyer/refresh",
            buildJsonObject { put("refreshToken", token) }, null, yard)
        // On any status other than 200, the old tokens are left as they are.
        if (res.first != 200) return false
        // The stored tokens are replaced here, and the retry's send reads the new access token
        // from the store.
        if (yard) yardSession(json.parseToJsonElement(res.second)) else buyerSession(json.parseToJsonElement(res.second))
        return true
    }

    private fun parse(res: Pair<Int, String>, method: String, path: String): JsonElement {
        // Status 200–299 passes. Status 300–499 becomes IllegalStateException, and 500 and above
        // becomes IOException. The message carries the method, path, status and reply text; for
        // example, 404 throws IllegalStateException and 503 throws IOException.
        if (res.first !in 200..299) "$method $path: HTTP ${res.first} ${res.second}".let { throw if (res.first < 500) IllegalStateException(it) else IOException(it) }
        // A blank reply becomes an empty object, so calls whose endpoint returns no body still
        // parse.
        return json.parseToJsonElement(res.second.ifBlank { "{}" })
    }

    private fun send(method: String, path: String, body: JsonElement?, bytes: ByteArray?, yard: Boolean): Pair<Int, String> {
        // Trailing slashes are trimmed from the base so that joining it with a path that starts
        // with a slash does not double the slash.
        val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 10_000
        conn.readTimeout = 20_000
        // The bearer token is picked by session. When none is stored, no Authorization header is
        // sent.
        val bearer = if (yard) tokens.accessToken() else tokens.buyerAccess()
        if (bearer != null) conn.setRequestProperty("Authorization", "Bearer $bearer")
        // The device's buyer token goes with every request, yard calls included.
        conn.setRequestProperty("X-Buyer-Token", tokens.buyerToken())
        // Raw bytes win over the JSON body. With neither, no output stream is opened.
        val payload = bytes ?: body?.toString()?.toByteArray()
        if (payload != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", if (bytes != null) "image/jpeg" else "application/json; charset=utf-8")
            conn.outputStream.use { it.write(payload) }
        }
        // Reading responseCode performs the request. Connection and read failures throw
        // IOException here or when writing the payload.
        val code = conn.responseCode
        // Below 400 the text comes from inputStream, otherwise from errorStream. errorStream can
        // be null, and the text is then empty.
        val text = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes().decodeToString() } ?: ""
        // The connection is released only on this path. An exception above skips disconnect.
        conn.disconnect()
        return code to text
    }

    companion object {
        /** The portal's address: the "api.base" setting, which DonorApp reads at start. */
        @Volatile
        var baseUrl: String = ""
    }
}
