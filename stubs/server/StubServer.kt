/*
 * Stands in for the parts portal's HTTP API on 127.0.0.1 (the JDK's com.sun.net.httpserver), over the
 * in-memory Portal of Portal.kt. Tests start it in-process on a free port (StubServer().start()); alone
 * it runs as `java -cp … stubs.server.StubServerKt [port]`. Bearer tokens are yard tokens on /api/yard/…,
 * buyer tokens elsewhere; buyer endpoints without one act for the device of X-Buyer-Token.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.Executors
import kotlinx.serialization.json.*

class StubServer(port: Int = 0, seedJson: String = defaultSeed()) {
    /** The state behind the API; lock on it (or use [read]) when touching it from a test. */
    val portal = Portal(seedJson)
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val pool = Executors.newCachedThreadPool { Thread(it, "stub-portal").apply { isDaemon = true } }
    private val router = Router(portal).apply {
        catalogueRoutes()
        buyerRoutes()
        requestRoutes()
        yardRoutes()
    }
    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): StubServer {
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    // ---- for tests (read under the portal's lock)

    fun <T> read(block: Portal.() -> T): T = synchronized(portal) { portal.block() }
    val pushTokens: List<String> get() = read { pushRegistrations.values.toList() }
    val suggestions: List<Suggestion> get() = read { suggestions.toList() }
    val reports: List<Report> get() = read { reports.toList() }
    fun part(id: Int): Part? = read { parts[id] }
    fun parts(yardLogin: String? = null): List<Part> = read { parts.values.filter { yardLogin == null || it.yardId == yardId(yardLogin) } }
    fun requests(): List<PartRequest> = read { requests.toList() }

    /** The e-mail code last "sent" to the yard with this login or e-mail (null once verified). */
    fun verificationCode(login: String): String? = read { verificationCodes[yardId(login)] }

    /** Passes moderation for the yard with this login or e-mail, so that it and its parts become public. */
    fun approveYard(login: String) = read { (yards[yardId(login)] ?: error("no yard $login")).review = "APPROVED" }

    /** Makes every access token stale: the next call answers 401 and the client refreshes its session. */
    fun expireAccessTokens() = read { sessions.forEach { it.expired = true } }

    private fun Portal.yardId(login: String) = yards.values.firstOrNull { it.login.equals(login, true) || it.email.equals(login, true) }?.id

    /** Answers a Media as it is, anything else as JSON: a JsonElement, {"ok":true}, or {"message": …} on errors. */
    private fun handle(exchange: HttpExchange) {
        val (status, out) = try {
            200 to synchronized(portal) { router.dispatch(exchange) }
        } catch (e: Exception) {
            ((e as? ApiError)?.status ?: 500) to jsonOf("message" to (e.message ?: e.toString()))
        }
        val json = (out as? JsonElement ?: jsonOf("ok" to true)).toString()
        val media = out as? Media ?: Media(json.toByteArray(), "application/json; charset=utf-8")
        exchange.responseHeaders.set("Content-Type", media.type)
        exchange.sendResponseHeaders(status, media.bytes.size.toLong())
        exchange.responseBody.use { it.write(media.bytes) }
    }
}

private class Router(val portal: Portal) {
    private val routes = LinkedHashMap<Regex, Call.() -> Any?>()

    /** [path] may hold parameters ("/api/parts/{id}"), which the call gets in order as params. */
    fun on(method: String, path: String, handler: Call.() -> Any?) {
        routes[Regex("$method " + path.replace(Regex("\\{\\w+}"), "([^/]+)"))] = handler
    }

    fun dispatch(exchange: HttpExchange): Any? {
        val target = exchange.requestMethod + " " + exchange.requestURI.path
        for ((pattern, handler) in routes) {
            val match = pattern.matchEntire(target) ?: continue
            return Call(portal, exchange, match.groupValues.drop(1)).run(handler)
        }
        reject(404, "Нет адреса $target")
    }
}

/** One request: its path parameters, query, body and caller. */
private class Call(val portal: Portal, exchange: HttpExchange, val params: List<String>) {
    val path: String = exchange.requestURI.path
    val query = exchange.requestURI.rawQuery.orEmpty().split('&').map { URLDecoder.decode(it, Charsets.UTF_8).split('=', limit = 2) }
        .filter { it.size == 2 }.associate { it[0] to it[1] }
    val bytes: ByteArray = exchange.requestBody.use { it.readBytes() }
    val bearer: String? = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    val device: String? = exchange.requestHeaders.getFirst("X-Buyer-Token")
    val json by lazy {
        runCatching { Json.parseToJsonElement(bytes.decodeToString().ifBlank { "{}" }) }.getOrElse { reject(400, "Неверный JSON") }
    }
    val body get() = json as? JsonObject ?: reject(400, "Нужен JSON-объект")

    fun param(name: String) = query[name].orEmpty()
    fun number(name: String, default: Int) = query[name]?.toIntOrNull()?.takeIf { it > 0 } ?: default
    fun id() = params[0].toIntOrNull() ?: reject(404, "Не найдено")
    fun page(parts: List<Part>, size: Int) = parts.drop((number("page", 1) - 1) * size).take(size).map(portal::partJson)

    /** The body's values of [keys]; 400 if one is missing. */
    fun required(vararg keys: String): List<String> {
        val values = keys.map(body::text)
        if ("" in values) reject(400, "Нужны " + keys.joinToString())
        return values
    }

    /** The buyer of the bearer (401 when stale), or null without one. */
    fun buyerOrNull() = bearer?.let { portal.live(it, false)?.let { session -> portal.buyers[session.userId] } ?: reject(401, "Сессия истекла") }
    fun buyer() = buyerOrNull() ?: reject(401, "Войдите как покупатель")

    /** Whose the buyer's data is: "b:<buyer id>", else "d:<device token>". */
    fun owner() = buyerOrNull()?.let { "b:${it.id}" } ?: "d:${device ?: reject(401, "Нет X-Buyer-Token")}"
    fun sender() = runCatching { owner() }.getOrNull()

    /** The yard of the bearer, which the device then acts for. */
    fun yard(): Yard {
        val session = portal.live(bearer, true) ?: reject(401, "Войдите как разборка")
        device?.let { portal.deviceYards[it] = session.userId }
        return portal.yards.getValue(session.userId)
    }
}

private fun Router.catalogueRoutes() = with(portal) {
    fun modelsJson(names: List<String>) = names.map { jsonOf("slug" to slugOf(it), "name" to it) }
    on("GET", "/api/cities") {
        val lat = param("lat").toDoubleOrNull()
        val lon = param("lon").toDoubleOrNull()
        val nearest = if (lat == null || lon == null) cities else cities.sortedBy { Math.hypot(it.lat - lat, it.lon - lon) }
        jsonOf("cities" to wire.encodeToJsonElement(nearest))
    }
    on("GET", "/api/makes") {
        val found = makes.filter { norm(it.name).contains(norm(param("q"))) }
        jsonOf("makes" to found.map { jsonOf("slug" to slugOf(it.name), "name" to it.name, "models" to modelsJson(it.models)) })
    }
    on("GET", "/api/makes/{make}/models") {
        val models = makes.firstOrNull { slugOf(it.name) == slugOf(params[0]) }?.models.orEmpty()
        jsonOf("models" to modelsJson(models.filter { norm(it).contains(norm(param("q"))) }))
    }
    on("GET", "/api/parts") {
        val found = findParts(parts.values, query)
        jsonOf("total" to found.size, "parts" to page(found, number("limit", 24)))
    }
    on("GET", "/api/parts/{id}") { jsonOf("part" to partJson(publicPart(id()))) }
    on("GET", "/api/yards") {
        val words = norm(param("q")).split(' ')
        var found = yardsIn(param("region")).filter { yard -> words.all { norm(yard.name + " " + yard.address).contains(it) } }
        if (param("sort") == "rating") found = found.sortedByDescending { it.average ?: 0.0 }
        jsonOf("yards" to found.map { yard ->
            val label = yard.average?.let { "★ %.1f · оценок: %d".format(it, yard.ratings.size) } ?: "Нет оценок"
            JsonObject(yardJson(yard) + jsonOf("label" to label))
        })
    }
    // A yard's page: its parts as asked, 20 a page, and its stock (of the status asked) per make and model.
    on("GET", "/api/yards/{slug}") {
        val yard = yardsIn("").firstOrNull { it.slug == params[0] } ?: reject(404, "Разборка не найдена")
        val ofYard = parts.values.filter { it.yardId == yard.id }
        val found = findParts(ofYard, query)
        val stock = findParts(ofYard, query.filterKeys { it == "status" }).groupBy { it.makeName }.map { (make, ofMake) ->
            val models = ofMake.groupBy { it.modelName }.map { (model, ofModel) ->
                jsonOf("slug" to slugOf(model), "name" to model, "count" to ofModel.size)
            }
            jsonOf("slug" to slugOf(make), "name" to make, "count" to ofMake.size, "models" to models)
        }
        jsonOf(
            "yard" to yardJson(yard), "total" to found.size, "page" to number("page", 1),
            "pages" to maxOf(1, (found.size + 19) / 20), "makes" to stock, "parts" to page(found, 20),
        )
    }
    on("GET", "/api/home/stats") {
        val local = yardsIn(param("region")).map { it.id }
        val shown = parts.values.filter { isPublic(it) && it.yardId in local }
        val city = cities.firstOrNull { it.slug == param("region") }
        jsonOf(
            "place" to (city?.name ?: param("region").ifEmpty { "Вся Россия" }), "citySlug" to city?.slug,
            "stock" to shown.count { it.status == STOCK }, "reserved" to shown.count { it.status == RESERVED },
            "sold" to shown.count { it.status == SOLD }, "yards" to local.size,
        )
    }
    // Up to five yards of the region, by confirmed deals, then by rating.
    on("GET", "/api/home/top-yards") {
        fun dealCount(yard: Yard) = deals.count { it.yardId == yard.id && it.status == "CONFIRMED" }
        val top = yardsIn(param("region")).sortedWith(compareByDescending<Yard>(::dealCount).thenByDescending { it.average ?: 0.0 })
        jsonOf("mode" to if (top.isEmpty()) "hidden" else "deals", "yards" to top.take(5).map { yard ->
            JsonObject(yardJson(yard) + jsonOf("deals" to dealCount(yard), "average" to yard.average))
        })
    }
    on("GET", "/media/{kind}/{name}") { media[path] ?: reject(404, "Нет файла") }
}

private fun Router.buyerRoutes() = with(portal) {
    fun findBuyer(login: String) = buyers.values.firstOrNull {
        if ("@" in login) it.email.equals(login, true) else phoneKey(login).length == 10 && phoneKey(it.phone) == phoneKey(login)
    }
    on("POST", "/api/buyer/register") {
        val login = body.text("login")
        val email = login.takeIf { "@" in it }
        val password = body.text("password")
        if (email == null && phoneKey(login).length < 10 || password.length < 4) reject(400, "Нужны телефон или e-mail и пароль от 4 символов")
        if (findBuyer(login) != null) reject(409, "Такой аккаунт уже есть")
        val buyer = Buyer(nextId(), body.text("name"), if (email == null) "+7" + phoneKey(login) else "", email.orEmpty(), password)
        buyers[buyer.id] = buyer
        buyerAuth(buyer)
    }
    on("POST", "/api/buyer/login") {
        val buyer = findBuyer(body.text("login"))?.takeIf { it.password == body.text("password") }
        buyerAuth(buyer ?: reject(403, "Неверный логин или пароль"))
    }
    on("GET", "/api/buyer/me") { view(buyer()) }
    on("POST", "/api/buyer/delete") {
        val buyer = buyer()
        val password = body.text("password")
        // A phone-only account (no e-mail) is deleted by its session alone, with an empty password.
        if (password != buyer.password && !(password.isEmpty() && buyer.email.isEmpty())) reject(403, "Неверный пароль")
        buyers.remove(buyer.id)
        sessions.removeIf { !it.yard && it.userId == buyer.id }
    }
    on("POST", "/api/buyer/avatar") { buyer().avatarUrl = storeMedia("avatars", bytes) }
    on("DELETE", "/api/buyer/avatar") { buyer().avatarUrl = null }
    on("POST", "/api/buyer/favorites/{id}") { favoriteParts.getOrPut(owner()) { LinkedHashSet() } += publicPart(id()).id }
    on("DELETE", "/api/buyer/favorites/{id}") { favoriteParts[owner()]?.remove(id()) }
    // Both answer the buyer's favourite yards.
    for (method in listOf("POST", "DELETE")) on(method, "/api/buyer/favorite-yards/{id}") {
        val mine = favoriteYards.getOrPut(owner()) { LinkedHashSet() }
        if (method == "DELETE") mine -= id() else mine += yardsIn("").firstOrNull { it.id == id() }?.id ?: reject(404, "Разборка не найдена")
        jsonOf("yards" to mine.map { JsonObject(yardJson(yards.getValue(it)) + jsonOf("notifyNew" to true)) })
    }
    on("POST", "/api/buyer/watches") {
        val words = listOf("make", "model", "query").map(body::text).filter { it.isNotEmpty() }
        if (words.isEmpty()) reject(400, "Укажите, что искать")
        watches += Watch(nextId(), owner(), (words + body.text("note")).joinToString(" ").trim())
    }
    on("GET", "/api/buyer/watches") {
        val owner = owner()
        jsonOf("watches" to watches.filter { it.owner == owner }.map { jsonOf("id" to it.id, "label" to it.label) })
    }
    on("GET", "/api/buyer/deals") {
        val owner = owner()
        jsonOf("deals" to deals.filter { it.owner == owner }.map { deal ->
            view(
                deal, "partTitle" to parts.getValue(deal.partId).title, "yardName" to yards.getValue(deal.yardId).name,
                "canAnswer" to (deal.status == "PENDING"), "canRate" to (deal.status == "CONFIRMED" && deal.stars == null),
            )
        })
    }
    // "accept" confirms a deal, "decline" declines it, "rate:N" (N = 1…5) rates it and so its yard.
    on("POST", "/api/buyer/deals/{id}") {
        val deal = deals.firstOrNull { it.id == id() && it.owner == owner() } ?: reject(404, "Сделка не найдена")
        val answer = body.text("answer")
        val stars = answer.removePrefix("rate:").toIntOrNull()
        if (answer == "accept" || answer == "decline") {
            deal.status = if (answer == "accept") "CONFIRMED" else "DECLINED"
        } else if (stars in 1..5 && deal.stars == null) {
            deal.stars = stars
            yards.getValue(deal.yardId).ratings += stars!!
        } else {
            reject(400, "Ответ: accept, decline или rate:1…5")
        }
    }
    on("POST", "/api/reports") {
        val (type, id, reason) = required("type", "id", "reason")
        reports += Report(type, id.toIntOrNull() ?: reject(400, "id — число"), reason, sender())
    }
    on("POST", "/api/suggestions") {
        val screenshot = body.text("screenshot").ifEmpty { null }?.let {
            runCatching { Base64.getDecoder().decode(it) }.getOrElse { reject(400, "Скриншот не в base64") }
        }
        val anonymous = body.text("anonymous") == "true"
        suggestions += Suggestion(
            body.text("category"), body.text("text"), body.text("contact"), body.text("flag") == "true", anonymous, screenshot,
            if (anonymous) null else sender(),
        )
    }
    on("POST", "/api/push/register") {
        val (token) = required("token")
        pushRegistrations[device ?: owner()] = token
    }
    // A caller's alerts: its own, its device's and those of the yard logged in on the device.
    fun Call.alerts(): List<Alert> {
        val owners = setOf(owner(), "d:$device", "y:${deviceYards[device]}")
        return alerts.filter { it.owner in owners }
    }
    on("GET", "/api/alerts/count") { jsonOf("count" to alerts().count { !it.read }) }
    on("GET", "/api/alerts") {
        val mine = alerts().reversed()
        mine.forEach { it.read = true }
        jsonOf("alerts" to mine.map { it.text })
    }
}

private fun Router.requestRoutes() = with(portal) {
    val statusHints = mapOf("NEW" to "Ждёт ответа разборки", "IN_WORK" to "Разборка взяла в работу", "CLOSED" to "Заявка закрыта")
    // A request for a part goes to its yard; one without a part, to every approved yard.
    on("POST", "/api/requests") {
        val part = body.text("partId").toIntOrNull()?.let(::publicPart)
        if (part == null) required("desc")
        val request = PartRequest(
            nextId(), owner(), part?.id, part?.yardId, body.text("buyerName"), body.text("carBrand"), body.text("desc"),
            body.text("buyerPhone"),
        )
        requests += request
        val yardIds = part?.let { listOf(it.yardId) } ?: yardsIn("").map { it.id }
        yardIds.forEach { alert("y:$it", "Новая заявка №${request.number}: ${part?.title ?: request.desc}") }
        jsonOf("id" to request.id, "number" to request.number)
    }
    // One view for BuyerRequestDto and YardRequestDto.
    fun requestJson(request: PartRequest): JsonObject {
        val part = request.partId?.let(parts::getValue)
        return view(
            request, "number" to request.number, "hint" to statusHints[request.status], "label" to (part?.title ?: request.desc),
            "part" to part?.let(::partJson), "yard" to request.yardId?.let { yardJson(yards.getValue(it)) },
            "name" to request.buyerName, "message" to request.desc, "customText" to request.carBrand,
        )
    }
    on("GET", "/api/buyer/requests") {
        val owner = owner()
        jsonOf("requests" to requests.filter { it.owner == owner }.reversed().map(::requestJson))
    }
    on("GET", "/api/yard/requests") {
        val yardId = yard().id
        jsonOf("requests" to requests.filter { it.yardId == null || it.yardId == yardId }.reversed().map(::requestJson))
    }
    // NEW, IN_WORK or CLOSED; the buyer gets an alert.
    on("POST", "/api/yard/requests/{id}") {
        val yardId = yard().id
        val request = requests.firstOrNull { it.id == id() && (it.yardId == null || it.yardId == yardId) } ?: reject(404, "Заявка не найдена")
        val status = body.text("status")
        if (status !in statusHints) reject(400, "Статус: NEW, IN_WORK или CLOSED")
        request.status = status
        request.yardId = yardId
        alert(request.owner, "Заявка №${request.number}: ${statusHints[status]}")
    }
}

private fun Router.yardRoutes() = with(portal) {
    for (kind in listOf("buyer", "yard")) {
        on("POST", "/api/$kind/refresh") { refresh(body.text("refreshToken"), yard = kind == "yard") }
        on("POST", "/api/$kind/logout") { sessions.removeIf { it.access == bearer } }
    }
    on("POST", "/api/yard/login") {
        val login = body.text("login")
        val yard = yards.values.firstOrNull { it.login.equals(login, true) || it.email.equals(login, true) }
        yardAuth(yard?.takeIf { it.password == body.text("password") } ?: reject(403, "Неверный логин или пароль"), device)
    }
    // A new yard waits for its e-mail code and for moderation (StubServer.approveYard).
    on("POST", "/api/yard/register") {
        val (name, email, password, phone, address) = required("name", "email", "password", "phone", "address")
        val login = body.text("login").ifEmpty { email }
        if (yards.values.any { it.login == login || it.email == email }) reject(409, "Такая разборка уже есть")
        val id = nextId()
        val city = cities.firstOrNull { address.contains(it.name) }?.slug.orEmpty()
        val yard = Yard(id, "yard-$id", name, city, address, phone, email, login, password, review = "PENDING", emailVerified = false)
        yards[id] = yard
        sendCode(yard)
        yardAuth(yard, device)
    }
    on("POST", "/api/yard/verify/resend") {
        val yard = yard()
        if (yard.emailVerified) reject(400, "E-mail уже подтверждён")
        sendCode(yard)
    }
    on("POST", "/api/yard/verify") {
        val yard = yard()
        if (!yard.emailVerified && verificationCodes.remove(yard.id) != body.text("code")) reject(400, "Неверный код")
        yard.emailVerified = true
        yardAuth(yard, device)
    }
    on("GET", "/api/yard/me") { yardJson(yard()) }
    on("POST", "/api/yard/logo") { yard().logoUrl = storeMedia("logos", bytes) }
    on("DELETE", "/api/yard/logo") { yard().logoUrl = null }
    // Seven days; an open day's "to" must be later than its "from".
    on("PUT", "/api/yard/hours") {
        val days = runCatching { Json.decodeFromJsonElement<List<Day>>(json) }.getOrElse { reject(400, "Нужны дни {open, from, to}") }
        if (days.size != 7) reject(400, "Нужно 7 дней")
        for (day in days.filter { it.open }) {
            val from = minutes(day.from) ?: 24 * 60
            if ((minutes(day.to) ?: 0) <= from) reject(400, "${day.from}–${day.to}: «до» должно быть позже «с»")
        }
        yard().hours = days
    }
    on("GET", "/api/yard/parts") {
        val yardId = yard().id
        val mine = parts.values.filter { it.yardId == yardId }.sortedByDescending { it.id }
        jsonOf("total" to mine.size, "parts" to mine.map(::partJson))
    }
    // A PartDraft, whose keys at their defaults the client leaves out: published → STOCK, else DRAFT.
    on("POST", "/api/yard/parts") {
        val (title, make, model) = required("title", "make", "model")
        val price = body.text("price").filter(Char::isDigit).toIntOrNull()?.takeIf { it > 0 } ?: reject(400, "Нужна цена")
        val part = Part(
            nextId(), yard().id, title, body.text("oem"), make, model, body.text("year").toIntOrNull(), body.text("category").ifEmpty { "HEADLIGHT" },
            body.text("condition").ifEmpty { "Оригинал, б/у" }, price, if (body.text("publish") == "false") DRAFT else STOCK,
            body.text("comment"),
        )
        parts[part.id] = part
        jsonOf("part" to partJson(part))
    }
    on("POST", "/api/yard/parts/{id}/photos") {
        val yardId = yard().id
        val part = parts[id()]?.takeIf { it.yardId == yardId } ?: reject(404, "Запчасть не найдена")
        part.photos += storeMedia("photos", bytes)
        jsonOf("part" to partJson(part))
    }
}

/** seed.json from the class path, else from stubs/server/. */
fun defaultSeed(): String = StubServer::class.java.getResource("/seed.json")?.readText() ?: File("stubs/server/seed.json").readText()

fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 8080)
    server.portal.log = ::println
    server.start()
    println("Stub parts portal listening on ${server.baseUrl}")
    Thread.currentThread().join()
}
