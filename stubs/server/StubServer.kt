// The parts portal's HTTP API on 127.0.0.1, over Portal.kt. Bearers: yard tokens on /api/yard/…, else buyer ones.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import kotlinx.serialization.json.*

class StubServer(port: Int = 0, seedJson: String = defaultSeed()) {
    /** Tests lock on it, or use [read]. */
    val portal = Json.decodeFromString<Portal>(seedJson)
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val routes = LinkedHashMap<Regex, Call.() -> Any?>()
    val port get() = http.address.port
    val baseUrl get() = "http://127.0.0.1:$port"

    fun start() = apply {
        http.createContext("/", ::handle)
        http.start()
    }

    fun stop() = http.stop(0)

    // ---- for tests

    fun <T> read(block: Portal.() -> T): T = synchronized(portal) { portal.block() }
    val pushTokens get() = read { pushRegistrations.values.toList() }
    val suggestions get() = read { suggestions.toList() }
    val reports get() = read { reports.toList() }
    fun part(id: Int) = read { part(id) }
    fun parts(yardLogin: String? = null) = read { parts.filter { yardLogin == null || it.yardId == yardId(yardLogin) } }
    fun requests() = read { requests.toList() }

    /** The code last "mailed" to this yard (login or e-mail). */
    fun verificationCode(login: String) = read { verificationCodes[yardId(login)] }

    /** Moderation: makes this yard and its parts public. */
    fun approveYard(login: String) = read { yard(yardId(login) ?: error("no yard $login")).review = "APPROVED" }

    /** Next calls get 401; the client refreshes. */
    fun expireAccessTokens() = read { sessions.forEach { it.expired = true } }

    private fun Portal.yardId(login: String) = yards.firstOrNull { login in setOf(it.login, it.email) }?.id

    internal fun on(method: String, path: String, handler: Call.() -> Any?) {
        routes[Regex("$method " + path.replace(Regex("\\{\\w+}"), "([^/]+)"))] = handler
    }

    private fun dispatch(exchange: HttpExchange): Any? {
        val target = exchange.requestMethod + " " + exchange.requestURI.path
        for ((pattern, handler) in routes) {
            val match = pattern.matchEntire(target) ?: continue
            return Call(portal, exchange, match.groupValues.drop(1)).run(handler)
        }
        reject(404, "Нет пути $target")
    }

    init {
        catalogueRoutes()
        buyerRoutes()
        yardRoutes()
    }

    /** A Media, else JSON: the result, {"ok":true} or {"message": …}. */
    private fun handle(exchange: HttpExchange) {
        val (status, out) = try {
            200 to synchronized(portal) { dispatch(exchange) }
        } catch (e: Exception) {
            ((e as? ApiError)?.status ?: 500) to jsonOf("message" to "${e.message ?: e}")
        }
        val json = (out as? JsonElement ?: jsonOf("ok" to true)).toString()
        val media = out as? Media ?: Media(json.toByteArray(), "application/json")
        exchange.responseHeaders.set("Content-Type", media.type)
        exchange.sendResponseHeaders(status, media.bytes.size.toLong())
        exchange.responseBody.use { it.write(media.bytes) }
    }
}

internal class Call(val portal: Portal, exchange: HttpExchange, val params: List<String>) {
    val query = exchange.requestURI.rawQuery.orEmpty().split('&').map { URLDecoder.decode(it, Charsets.UTF_8).split('=', limit = 2) }
        .filter { it.size == 2 }.associate { it[0] to it[1] }
    val bytes = exchange.requestBody.use { it.readBytes() }
    val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    val device = exchange.requestHeaders.getFirst("X-Buyer-Token")
    val json by lazy { Json.parseToJsonElement(bytes.decodeToString().ifBlank { "{}" }) }

    fun field(key: String) = json.jsonObject[key]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
    fun param(name: String) = query[name].orEmpty()
    fun number(name: String, default: Int) = query[name]?.toIntOrNull()?.takeIf { it > 0 } ?: default
    fun id() = params[0].toIntOrNull() ?: reject(404, "Не найдено")
    fun page(parts: List<Part>, size: Int) = parts.drop((number("page", 1) - 1) * size).take(size).map(portal::partJson)

    fun required(vararg keys: String) = keys.map(::field).also { if ("" in it) reject(400, "Нужны " + keys.joinToString()) }

    /** The bearer's buyer (401 if stale), or null: then buyer data is the device's. */
    fun buyerOrNull(): Buyer? {
        val session = portal.live(bearer ?: return null, false) ?: reject(401, "Сессия истекла")
        return portal.buyers.first { it.id == session.userId }
    }

    fun buyer() = buyerOrNull() ?: reject(401, "Войдите как покупатель")
    fun owner() = buyerOrNull()?.let { "b:${it.id}" } ?: "d:${device ?: reject(401, "Нет X-Buyer-Token")}"

    fun yard() = portal.yard(portal.live(bearer, true)?.userId ?: reject(401, "Войдите как разборка"))
}

private fun StubServer.catalogueRoutes() = with(portal) {
    fun models(names: List<String>) = names.map { jsonOf("slug" to slugOf(it), "name" to it) }
    on("GET", "/api/cities") { jsonOf("cities" to wire.encodeToJsonElement(cities)) }
    on("GET", "/api/makes") {
        val found = makes.filter { norm(it.name).contains(norm(param("q"))) }
        jsonOf("makes" to found.map { jsonOf("slug" to slugOf(it.name), "name" to it.name, "models" to models(it.models)) })
    }
    on("GET", "/api/makes/{make}/models") {
        val found = makes.firstOrNull { slugOf(it.name) == slugOf(params[0]) }?.models.orEmpty()
        jsonOf("models" to models(found.filter { norm(it).contains(norm(param("q"))) }))
    }
    on("GET", "/api/parts") {
        val found = findParts(parts, query)
        jsonOf("total" to found.size, "parts" to page(found, number("limit", 24)))
    }
    on("GET", "/api/parts/{id}") { jsonOf("part" to partJson(publicPart(id()))) }
    on("GET", "/api/yards") {
        val words = norm(param("q")).split(' ')
        var found = yardsIn(param("region")).filter { yard -> words.all { norm(yard.name + " " + yard.address).contains(it) } }
        if (param("sort") == "rating") found = found.sortedByDescending { it.average ?: 0.0 }
        jsonOf("yards" to found.map { yard ->
            val label = yard.average?.let { "%.1f · оценок: %d".format(it, yard.ratings.size) } ?: "Нет оценок"
            yardJson(yard, "label" to label)
        })
    }
    // Parts 20 a page; stock (of the status asked) per make and model.
    on("GET", "/api/yards/{slug}") {
        val yard = yardsIn("").firstOrNull { it.slug == params[0] } ?: reject(404, "Нет разборки")
        val ofYard = parts.filter { it.yardId == yard.id }
        val found = findParts(ofYard, query)
        fun stock(name: String, of: List<Part>, models: Any? = null) =
            jsonOf("slug" to slugOf(name), "name" to name, "count" to of.size, "models" to models)
        val makes = findParts(ofYard, query.filterKeys { it == "status" }).groupBy { it.makeName }
            .map { (make, ofMake) -> stock(make, ofMake, ofMake.groupBy { it.modelName }.map { stock(it.key, it.value) }) }
        jsonOf(
            "yard" to yardJson(yard), "total" to found.size, "page" to number("page", 1),
            "pages" to maxOf(1, (found.size + 19) / 20), "makes" to makes, "parts" to page(found, 20),
        )
    }
    on("GET", "/api/home/stats") {
        val local = yardsIn(param("region")).map { it.id }
        val counts = parts.filter { isPublic(it) && it.yardId in local }.groupingBy { it.status }.eachCount()
        val city = cities.firstOrNull { it.slug == param("region") }
        jsonOf(
            "place" to (city?.name ?: "Вся Россия"), "citySlug" to city?.slug, "stock" to counts[STOCK],
            "reserved" to counts[RESERVED], "sold" to counts[SOLD], "yards" to local.size,
        )
    }
    on("GET", "/api/home/top-yards") {
        fun dealCount(yard: Yard) = deals.count { it.yardId == yard.id && it.status == "CONFIRMED" }
        val top = yardsIn(param("region")).sortedWith(compareByDescending<Yard>(::dealCount).thenByDescending { it.average ?: 0.0 })
        jsonOf("mode" to if (top.isEmpty()) "hidden" else "deals", "yards" to top.take(5).map { yard ->
            yardJson(yard, "deals" to dealCount(yard), "average" to yard.average)
        })
    }
    on("GET", "/media/{kind}/{name}") { media["/media/${params[0]}/${params[1]}"] ?: reject(404, "Нет файла") }
}

private fun StubServer.buyerRoutes() = with(portal) {
    fun findBuyer(login: String) = buyers.firstOrNull {
        if ("@" in login) it.email.equals(login, true) else samePhone(login, it.phone)
    }
    on("POST", "/api/buyer/register") {
        val (login, password) = required("login", "password")
        if ("@" !in login && phoneKey(login).length < 10) reject(400, "Нужен телефон или e-mail")
        if (findBuyer(login) != null) reject(409, "Такой аккаунт уже есть")
        val email = if ("@" in login) login else ""
        val buyer = Buyer(nextId(), field("name"), if (email == "") "+7" + phoneKey(login) else "", email, password)
        buyers += buyer
        buyerAuth(buyer)
    }
    on("POST", "/api/buyer/login") {
        val buyer = findBuyer(field("login"))?.takeIf { it.password == field("password") }
        buyerAuth(buyer ?: reject(403, "Неверный логин или пароль"))
    }
    on("GET", "/api/buyer/me") { view(buyer()) }
    on("POST", "/api/buyer/delete") {
        val buyer = buyer()
        if ("password" in json.jsonObject && field("password") != buyer.password) reject(403, "Неверный пароль")
        buyers -= buyer
        sessions.removeIf { !it.yard && it.userId == buyer.id }
    }
    on("PUT", "/api/buyer/city") { buyer().citySlug = cities.firstOrNull { it.slug == field("citySlug") }?.slug ?: reject(400, "Нет города") }
    on("POST", "/api/buyer/avatar") { buyer().avatarUrl = storeMedia("avatars", bytes) }
    on("DELETE", "/api/buyer/avatar") { buyer().avatarUrl = null }
    on("POST", "/api/buyer/favorites/{id}") { favoriteParts.getOrPut(owner()) { LinkedHashSet() } += publicPart(id()).id }
    on("DELETE", "/api/buyer/favorites/{id}") { favoriteParts[owner()]?.remove(id()) }
    for (method in listOf("POST", "DELETE")) on(method, "/api/buyer/favorite-yards/{id}") {
        val mine = favoriteYards.getOrPut(owner()) { LinkedHashSet() }
        if (method == "DELETE") mine -= id() else mine += yardsIn("").firstOrNull { it.id == id() }?.id ?: reject(404, "Нет разборки")
        jsonOf("yards" to mine.map { yardJson(yard(it), "notifyNew" to true) })
    }
    on("POST", "/api/buyer/watches") {
        watches += Watch(nextId(), owner(), listOf("make", "model", "query", "note").map(::field).filter { it != "" }.joinToString(" "))
    }
    on("GET", "/api/buyer/watches") {
        val owner = owner()
        jsonOf("watches" to watches.filter { it.owner == owner }.map { jsonOf("id" to it.id, "label" to it.label) })
    }
    on("GET", "/api/buyer/deals") {
        val owner = owner()
        jsonOf("deals" to deals.filter { it.owner == owner }.map { deal ->
            view(
                deal, "partTitle" to part(deal.partId)?.title, "yardName" to yard(deal.yardId).name,
                "canAnswer" to (deal.status == "PENDING"), "canRate" to (deal.status == "CONFIRMED" && deal.stars == null),
            )
        })
    }
    // "accept", "decline" or "rate:N" (N = 1…5, rating the yard too).
    on("POST", "/api/buyer/deals/{id}") {
        val owner = owner()
        val deal = deals.firstOrNull { it.id == id() && it.owner == owner } ?: reject(404, "Нет сделки")
        val stars = field("answer").removePrefix("rate:").toIntOrNull()?.takeIf { it in 1..5 }
        when (field("answer")) {
            "accept" -> deal.status = "CONFIRMED"
            "decline" -> deal.status = "DECLINED"
            else -> deal.stars = stars ?: reject(400, "Ответ: accept, decline, rate:1…5")
        }
        if (stars != null) yard(deal.yardId).ratings += stars
    }
    on("POST", "/api/reports") {
        val (type, id, reason) = required("type", "id", "reason")
        reports += Report(type, id.toIntOrNull() ?: reject(400, "id — число"), reason, device)
    }
    on("POST", "/api/suggestions") {
        val anonymous = field("anonymous") == "true"
        suggestions += Suggestion(
            field("category"), field("text"), field("contact"), field("flag") == "true", anonymous,
            field("screenshot").ifEmpty { null }?.let(Base64.getDecoder()::decode), if (anonymous) null else device,
        )
    }
    on("POST", "/api/push/register") {
        val owner = owner()
        pushRegistrations[device ?: owner] = required("token")[0]
    }
    // Its own, its device's and those of yards logged in on the device.
    fun Call.alerts(): List<Alert> {
        val owners = setOf(owner(), "d:$device") + sessions.filter { it.yard && it.device == device }.map { "y:${it.userId}" }
        return alerts.filter { it.owner in owners }
    }
    on("GET", "/api/alerts/count") { jsonOf("count" to alerts().count { !it.read }) }
    on("GET", "/api/alerts") {
        val mine = alerts().reversed()
        mine.forEach { it.read = true }
        jsonOf("alerts" to mine.map { it.text })
    }
    val hints = mapOf("NEW" to "Ждёт ответа", "IN_WORK" to "В работе", "CLOSED" to "Закрыта")
    // Alerts the part's yard; without a part, each yard of the request's region.
    on("POST", "/api/requests") {
        val part = field("partId").toIntOrNull()?.let(::publicPart)
        if (part == null) required("desc")
        val request = PartRequest(
            nextId(), owner(), part?.id, part?.yardId, field("buyerName"), field("carBrand"), field("desc"), field("buyerPhone"),
            field("region"),
        )
        requests += request
        for (yard in yardsIn("").filter(request::reaches)) {
            alerts += Alert("y:${yard.id}", "Новая заявка №${request.number}: ${part?.title ?: request.desc}")
        }
        jsonOf("id" to request.id, "number" to request.number)
    }
    fun requestJson(request: PartRequest): JsonObject {
        val part = part(request.partId)
        return view(
            request, "number" to request.number, "hint" to hints[request.status], "label" to (part?.title ?: request.desc),
            "part" to part?.let(::partJson), "yard" to request.yardId?.let { yardJson(yard(it)) },
            "name" to request.buyerName, "message" to request.desc, "customText" to request.carBrand,
        )
    }
    on("GET", "/api/buyer/requests") {
        val owner = owner()
        jsonOf("requests" to requests.filter { it.owner == owner }.reversed().map(::requestJson))
    }
    on("GET", "/api/yard/requests") {
        val yard = yard()
        jsonOf("requests" to requests.filter { it.reaches(yard) }.reversed().map(::requestJson))
    }
    on("POST", "/api/yard/requests/{id}") {
        val yard = yard()
        val request = requests.firstOrNull { it.id == id() && it.reaches(yard) } ?: reject(404, "Нет заявки")
        request.status = field("status").takeIf { it in hints } ?: reject(400, "Статус: NEW, IN_WORK, CLOSED")
        request.yardId = yard.id
        alerts += Alert(request.owner, "Заявка №${request.number}: ${hints[request.status]}")
    }
}

private fun StubServer.yardRoutes() = with(portal) {
    for (kind in listOf("buyer", "yard")) {
        on("POST", "/api/$kind/refresh") { refresh(field("refreshToken"), yard = kind == "yard") }
        on("POST", "/api/$kind/logout") { sessions.removeIf { it.access == bearer } }
    }
    on("POST", "/api/yard/login") {
        val login = field("login")
        val yard = yards.firstOrNull { login in setOf(it.login, it.email) || samePhone(login, it.phone) }
        yardAuth(yard?.takeIf { it.password == field("password") } ?: reject(403, "Неверный логин или пароль"), device)
    }
    // A new yard waits for its e-mail code and moderation.
    on("POST", "/api/yard/register") {
        val (name, email, password, phone, address) = required("name", "email", "password", "phone", "address")
        val login = field("login").ifEmpty { email }
        if (yards.any { it.login == login || it.email == email }) reject(409, "Такая разборка уже есть")
        val city = cities.firstOrNull { address.contains(it.name) }?.slug.orEmpty()
        val id = nextId()
        val yard = Yard(id, "yard-$id", name, city, address, phone, email, login, password, review = "PENDING", emailVerified = false)
        yards += yard
        sendCode(yard)
        yardAuth(yard, device)
    }
    on("POST", "/api/yard/verify/resend") { sendCode(yard()) }
    on("POST", "/api/yard/verify") {
        val yard = yard()
        if (!yard.emailVerified && verificationCodes[yard.id] != field("code")) reject(400, "Неверный код")
        yard.emailVerified = true
        verificationCodes.remove(yard.id)
        yardAuth(yard, device)
    }
    on("GET", "/api/yard/me") { yardJson(yard()) }
    on("PUT", "/api/yard/city") { yard().city = cities.firstOrNull { it.name == field("city") }?.slug ?: reject(400, "Нет города") }
    on("POST", "/api/yard/logo") { yard().logoUrl = storeMedia("logos", bytes) }
    on("DELETE", "/api/yard/logo") { yard().logoUrl = null }
    on("PUT", "/api/yard/hours") {
        val days = wire.decodeFromJsonElement<List<Day>>(json)
        if (days.size != 7 || days.any { it.open && (minutes(it.to) ?: 0) <= (minutes(it.from) ?: 1440) }) {
            reject(400, "Нужно 7 дней, и «до» позже «с»")
        }
        yard().hours = days
    }
    on("GET", "/api/yard/parts") {
        val yardId = yard().id
        val mine = parts.filter { it.yardId == yardId }.sortedByDescending { it.id }
        jsonOf("total" to mine.size, "parts" to mine.map(::partJson))
    }
    // A PartDraft, keys at defaults left out.
    on("POST", "/api/yard/parts") {
        val (title, make, model) = required("title", "make", "model")
        val price = field("price").filter(Char::isDigit).toIntOrNull()?.takeIf { it > 0 } ?: reject(400, "Нужна цена")
        val part = Part(
            nextId(), yard().id, title, field("oem"), make, model, field("year").toIntOrNull(), field("category").ifEmpty { "HEADLIGHT" },
            field("condition").ifEmpty { "Оригинал, б/у" }, price, if (field("publish") == "false") DRAFT else STOCK, field("comment"),
        )
        parts += part
        jsonOf("part" to partJson(part))
    }
    on("POST", "/api/yard/parts/{id}/photos") {
        val yardId = yard().id
        val part = part(id())?.takeIf { it.yardId == yardId } ?: reject(404, "Нет запчасти")
        part.photos += storeMedia("photos", bytes)
        jsonOf("part" to partJson(part))
    }
}

fun defaultSeed(): String = StubServer::class.java.getResource("/seed.json")?.readText() ?: File("stubs/server/seed.json").readText()

fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 8080).start()
    println("Stub portal on ${server.baseUrl}")
}
