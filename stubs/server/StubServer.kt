/*
 * Stands in for the parts portal's HTTP API (the real portal can't be reached here): a small HTTP server
 * on 127.0.0.1 (the JDK's com.sun.net.httpserver) over the in-memory Portal of Portal.kt, seeded from
 * seed.json. Tests start it in-process on a free port (StubServer().start()); alone it runs as
 * `java -cp <classes>:<kotlin-stdlib>:<kotlinx-serialization-json> stubs.server.StubServerKt [port]`.
 *
 * Auth: "Authorization: Bearer <access token>" (yard tokens on /api/yard/…, buyer tokens elsewhere);
 * buyer endpoints without a bearer act for the device named by X-Buyer-Token. Errors: {"message": …}.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class StubServer(port: Int = 0, seedJson: String = defaultSeed()) {
    /** The state behind the API; lock on it (or use [read]) when touching it from a test. */
    val portal = Portal(Json.parseToJsonElement(seedJson).jsonObject)
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-portal").apply { isDaemon = true } }
    private val routes = mutableListOf<Route>()
    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    /** Each handled call as "METHOD /path → status" (main() prints them). */
    var log: (String) -> Unit = {}

    fun start(): StubServer {
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
        return this
    }
    fun stop() { http.stop(0); pool.shutdownNow() }

    // ---- helpers for tests (read under the portal's lock) ----
    fun <T> read(block: Portal.() -> T): T = synchronized(portal) { portal.block() }
    val pushTokens: List<String> get() = read { pushRegistrations.values.map { it.token } }
    val sentPushes: List<SentPush> get() = read { sentPushes.toList() }
    val suggestions: List<Suggestion> get() = read { suggestions.toList() }
    val reports: List<Report> get() = read { reports.toList() }
    val alertTexts: List<String> get() = read { alerts.map { it.text } }
    fun part(id: Int): Part? = read { parts[id] }
    fun parts(yardLogin: String? = null): List<Part> = read { parts.values.filter { yardLogin == null || it.yardId == yardId(yardLogin) } }
    fun requests(): List<PartRequest> = read { requests.toList() }
    /** The e-mail code last "sent" to the yard with this login or e-mail (null once verified). */
    fun verificationCode(login: String): String? = read { yardId(login)?.let { verificationCodes[it] } }
    /** Passes moderation for the yard with this login or e-mail, so that it and its parts become public. */
    fun approveYard(login: String) = read { approve(yards[yardId(login)] ?: error("no yard $login")) }
    /** Makes every access token stale: the next call answers 401 and the client refreshes its session. */
    fun expireAccessTokens() = read { expireAccessTokens() }
    private fun Portal.yardId(login: String) = yards.values.firstOrNull { it.login.equals(login, true) || it.email.equals(login, true) }?.id

    private class Route(val method: String, val pattern: List<String>, val handler: Call.() -> Any?)
    private fun on(method: String, path: String, handler: Call.() -> Any?) { routes += Route(method, path.removePrefix("/").split('/'), handler) }

    private inner class Call(val ex: HttpExchange, val params: Map<String, String>, val query: Map<String, String>, val body: ByteArray) {
        val bearer = ex.requestHeaders.getFirst("Authorization")?.trim()?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()?.ifEmpty { null }
        val device = ex.requestHeaders.getFirst("X-Buyer-Token")?.trim()?.ifEmpty { null }
        private val parsed: JsonElement by lazy {
            if (body.isEmpty()) JsonObject(emptyMap())
            else runCatching { Json.parseToJsonElement(body.decodeToString()) }.getOrElse { reject(400, "Неверный JSON") }
        }
        fun json(): JsonObject = parsed as? JsonObject ?: reject(400, "Ожидался JSON-объект")
        fun jsonArray(): JsonArray = parsed as? JsonArray ?: reject(400, "Ожидался JSON-массив")
        fun q(name: String) = query[name] ?: ""
        fun id(name: String = "id") = params[name]!!.toIntOrNull() ?: reject(404, "Не найдено")
        fun buyer(required: Boolean = false) = portal.buyerCaller(bearer, device, required)
        /** For calls that work without any identity (reports, suggestions). */
        fun anyone() = runCatching { buyer() }.getOrNull()
        fun yard() = portal.yardOf(bearer, device)
        fun image(): ByteArray = body.takeIf { it.isNotEmpty() } ?: reject(400, "Пустое тело: ожидалось изображение")
    }

    init {
        // catalogue, search, yards (public)
        on("GET", "/api/cities") { portal.cities(query["lat"]?.toDoubleOrNull(), query["lon"]?.toDoubleOrNull()) }
        on("GET", "/api/makes") { portal.suggestMakes(q("q")) }
        on("GET", "/api/makes/{make}/models") { portal.suggestModels(params["make"]!!, q("q")) }
        on("GET", "/api/parts") { portal.partsPage(query) }
        on("GET", "/api/parts/{id}") { portal.part(id()) }
        on("GET", "/api/yards") { portal.publicYards(q("q"), q("region"), q("sort")) }
        on("GET", "/api/yards/{slug}") { portal.yardPage(params["slug"]!!, query) }
        on("GET", "/api/home/stats") { portal.homeStats(q("region")) }
        on("GET", "/api/home/top-yards") { portal.topYards(q("region")) }
        on("GET", "/api/help") { portal.help }
        on("GET", "/media/{kind}/{name}") { portal.media[ex.requestURI.path] ?: reject(404, "Файл не найден") }
        // buyer side (logged-in buyer, or the device)
        on("POST", "/api/requests") { portal.createRequest(buyer(), json()) }
        on("POST", "/api/reports") { portal.report(anyone(), json()) }
        on("POST", "/api/suggestions") { portal.suggestion(anyone(), json()) }
        on("POST", "/api/push/register") { portal.registerPush(buyer(), json().s("token")) }
        on("GET", "/api/alerts/count") { portal.alertCount(buyer()) }
        on("GET", "/api/alerts") { portal.readAlerts(buyer()) }
        on("POST", "/api/buyer/register") { portal.buyerRegister(json(), device) }
        on("POST", "/api/buyer/login") { portal.buyerLogin(json(), device) }
        on("POST", "/api/buyer/refresh") { portal.refresh(json().s("refreshToken"), yard = false) }
        on("POST", "/api/buyer/logout") { portal.logout(bearer, device, yard = false) }
        on("GET", "/api/buyer/me") { portal.buyerJson(buyer(true).buyer!!) }
        on("POST", "/api/buyer/delete") { portal.deleteBuyer(buyer(true), json().s("password")) }
        on("POST", "/api/buyer/avatar") { portal.setBuyerAvatar(buyer(true).buyer!!, image()) }
        on("DELETE", "/api/buyer/avatar") { portal.setBuyerAvatar(buyer(true).buyer!!, null) }
        on("GET", "/api/buyer/favorites") { portal.favoriteParts(buyer()) }
        on("POST", "/api/buyer/favorites/{id}") { portal.setFavoritePart(buyer(), id(), true) }
        on("DELETE", "/api/buyer/favorites/{id}") { portal.setFavoritePart(buyer(), id(), false) }
        on("GET", "/api/buyer/favorite-yards") { portal.favoriteYards(buyer()) }
        on("POST", "/api/buyer/favorite-yards/{id}") { portal.setFavoriteYard(buyer(), id(), true) }
        on("DELETE", "/api/buyer/favorite-yards/{id}") { portal.setFavoriteYard(buyer(), id(), false) }
        on("GET", "/api/buyer/watches") { portal.watchList(buyer()) }
        on("POST", "/api/buyer/watches") { portal.createWatch(buyer(), json()) }
        on("DELETE", "/api/buyer/watches/{id}") { portal.deleteWatch(buyer(), id()) }
        on("GET", "/api/buyer/requests") { portal.myRequests(buyer()) }
        on("GET", "/api/buyer/deals") { portal.buyerDeals(buyer()) }
        on("POST", "/api/buyer/deals/{id}") { portal.answerDeal(buyer(), id(), json().s("answer")) }
        // yard side
        on("POST", "/api/yard/login") { portal.yardLogin(json(), device) }
        on("POST", "/api/yard/register") { portal.yardRegister(json(), device) }
        on("POST", "/api/yard/refresh") { portal.refresh(json().s("refreshToken"), yard = true) }
        on("POST", "/api/yard/logout") { portal.logout(bearer, device, yard = true) }
        on("POST", "/api/yard/verify/resend") { portal.resendCode(yard()) }
        on("POST", "/api/yard/verify") { portal.yardSession(bearer, device).let { (y, s) -> portal.verify(y, s, json().s("code")) } }
        on("GET", "/api/yard/me") { portal.meJson(yard()) }
        on("POST", "/api/yard/logo") { portal.setLogo(yard(), image()) }
        on("DELETE", "/api/yard/logo") { portal.setLogo(yard(), null) }
        on("PUT", "/api/yard/hours") { portal.saveHours(yard(), jsonArray()) }
        on("GET", "/api/yard/parts") { portal.yardParts(yard(), query) }
        on("POST", "/api/yard/parts") { portal.publishPart(yard(), json()) }
        on("POST", "/api/yard/parts/{id}/photos") { portal.addPhoto(yard(), id(), image()) }
        on("GET", "/api/yard/requests") { portal.yardRequests(yard()) }
        on("POST", "/api/yard/requests/{id}") { portal.setRequestStatus(yard(), id(), json().s("status")) }
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        var type = "application/json; charset=utf-8"
        val bytes = try {
            when (val out = synchronized(portal) { dispatch(ex) }) {
                is Media -> { type = out.type; out.bytes }
                is JsonElement -> out.toString().toByteArray()
                else -> """{"ok":true}""".toByteArray()
            }
        } catch (e: ApiError) {
            status = e.status
            buildJsonObject { put("message", e.message) }.toString().toByteArray()
        } catch (e: Exception) {
            status = 500
            buildJsonObject { put("message", "Ошибка сервера: $e") }.toString().toByteArray()
        }
        try {
            log("${ex.requestMethod} ${ex.requestURI} → $status")
            ex.responseHeaders.set("Content-Type", type)
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        } finally {
            ex.close()
        }
    }

    private fun dispatch(ex: HttpExchange): Any? {
        val body = ex.requestBody.use { it.readBytes() }
        fun dec(s: String) = runCatching { URLDecoder.decode(s, Charsets.UTF_8) }.getOrElse { reject(400, "Неверная кодировка адреса") }
        val segs = ex.requestURI.rawPath.removePrefix("/").split('/').map(::dec)
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
        val matching = routes.filter { r -> r.pattern.size == segs.size && r.pattern.zip(segs).all { (p, s) -> p.startsWith("{") || p == s } }
            .sortedBy { r -> r.pattern.count { it.startsWith("{") } }
        if (matching.isEmpty()) reject(404, "Нет такого адреса: ${ex.requestURI.path}")
        val route = matching.firstOrNull { it.method == ex.requestMethod } ?: reject(405, "Метод ${ex.requestMethod} здесь не поддерживается")
        val params = route.pattern.zip(segs).filter { it.first.startsWith("{") }.associate { it.first.trim('{', '}') to it.second }
        return Call(ex, params, query, body).run(route.handler)
    }
}

/** seed.json from the class path, else from -Ddonor.seed, stubs/server/ or the working directory. */
fun defaultSeed(): String =
    (Thread.currentThread().contextClassLoader?.getResource("seed.json") ?: StubServer::class.java.getResource("/seed.json"))?.readText()
        ?: listOfNotNull(System.getProperty("donor.seed"), "stubs/server/seed.json", "seed.json").map(::File).firstOrNull { it.isFile }?.readText()
        ?: error("seed.json not found on the class path, in stubs/server/ or in the working directory")

fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 8080)
    server.portal.log = { println("[portal] $it") }
    server.log = { println(it) }
    server.start()
    println("Stub parts portal listening on ${server.baseUrl}")
    Thread.currentThread().join()
}
