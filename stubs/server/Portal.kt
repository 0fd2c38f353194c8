/*
 * Stands in for the parts portal's HTTP API (the real portal can't be reached here): the stub portal's
 * in-memory state, seeded from seed.json, with its rules and the JSON it answers with. StubServer.kt
 * maps HTTP calls onto these functions; everything one call writes is what the next call reads.
 */
package stubs.server

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** An answer other than 2xx: the server sends {"message": message} with this status. */
class ApiError(val status: Int, message: String) : RuntimeException(message)

internal fun reject(status: Int, message: String): Nothing = throw ApiError(status, message)

const val DRAFT = "DRAFT"
const val STOCK = "STOCK"
const val RESERVED = "RESERVED"
const val SOLD = "SOLD"
const val REMOVED = "REMOVED"

class City(val slug: String, val name: String, val region: String, val lat: Double, val lon: Double, val zone: ZoneId)
class Model(val slug: String, val name: String)
class Make(val slug: String, val name: String, val aliases: List<String>, val models: List<Model>)
class Day(val open: Boolean, val from: String, val to: String) { fun text() = if (open) "$from–$to" else "выходной" }
class Photo(val id: Int, val url: String)
class Media(val bytes: ByteArray, val type: String)

class Yard(
    val id: Int, val slug: String, var name: String, var city: String, var address: String, var phone: String,
    var email: String, var login: String, var password: String, var inn: String,
    val ratings: MutableList<Int> = mutableListOf(), var seedDeals: Int = 0,
    var online: Boolean = false, var presence: String = "", var hours: List<Day>? = null, var logoUrl: String? = null,
    var review: String = "APPROVED", var reviewNote: String = "", var emailVerified: Boolean = true,
    var documents: JsonElement = JsonArray(emptyList()),
) { val average: Double? get() = if (ratings.isEmpty()) null else ratings.average() }

class Part(
    val id: Int, val yardId: Int, var title: String, var oem: String, var make: String, var model: String, var year: Int?,
    var engine: String, var category: String, var condition: String, var defects: List<String>, var price: Int,
    var status: String, var comment: String, var urgent: Boolean, val photos: MutableList<Photo>, val created: Instant,
)

class Buyer(val id: Int, var name: String, var phone: String, var email: String, var password: String, var citySlug: String, var avatarUrl: String? = null)
class Session(val access: String, val refresh: String, val yard: Boolean, val userId: Int, val expires: Instant)
/** owner is "b:<buyer id>" for a logged-in buyer or "d:<device token>" for the device's X-Buyer-Token. */
class PartRequest(
    val id: Int, val number: Int, var owner: String, val partId: Int?, var yardId: Int?, val buyerName: String,
    val carBrand: String, val desc: String, val phone: String, val urgent: Boolean, val created: Instant,
    var status: String = "NEW", var result: String? = null,
)
class Deal(val id: Int, var owner: String, val partId: Int, val yardId: Int, var status: String, var stars: Int? = null, var text: String = "")
class Watch(val id: Int, var owner: String, val query: String, val make: String, val model: String, val note: String, var paused: Boolean = false) {
    val label: String get() = listOf(listOf(make, model).filter { it.isNotBlank() }.joinToString(" "), query.takeIf { it.isNotBlank() }?.let { "«$it»" } ?: "")
        .filter { it.isNotBlank() }.joinToString(" ") + (if (note.isNotBlank()) " · $note" else "")
}
/** target is a buyer owner ("b:…", "d:…") or a yard ("y:<id>"). */
class Alert(var target: String, val text: String, val at: Instant, var read: Boolean = false)
/** device is the X-Buyer-Token; a yard logged in on that device gets its pushes too. */
class PushRegistration(val token: String, val device: String, val buyerId: Int?, val at: Instant)
class SentPush(val token: String, val text: String)
class Report(val type: String, val targetId: Int, val reason: String, val from: String?)
class Suggestion(val category: String, val text: String, val contact: String, val flag: Boolean, val anonymous: Boolean, val screenshot: ByteArray?, val from: String?)
/** Who calls a buyer endpoint: the logged-in buyer, or else the device. */
class Caller(val owner: String, val buyer: Buyer?, val device: String?)

// ---- small JSON / text helpers ----
internal fun JsonObject.s(k: String): String = (this[k] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""
internal fun JsonObject.i(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
internal fun JsonObject.b(k: String, def: Boolean = false): Boolean = (this[k] as? JsonPrimitive)?.booleanOrNull ?: def
internal fun JsonObject.arr(k: String): List<JsonElement> = (this[k] as? JsonArray) ?: emptyList()
internal fun norm(s: String) = s.lowercase().replace('ё', 'е').trim()
internal fun phoneKey(s: String): String {
    var d = s.filter(Char::isDigit)
    if (d.length == 11 && d[0] == '8') d = "7" + d.drop(1)
    if (d.length == 10) d = "7$d"
    return d
}
internal fun plural(n: Int, one: String, few: String, many: String) =
    if (n % 10 == 1 && n % 100 != 11) one else if (n % 10 in 2..4 && n % 100 !in 12..14) few else many
private val translit = "а-a б-b в-v г-g д-d е-e ё-e ж-zh з-z и-i й-y к-k л-l м-m н-n о-o п-p р-r с-s т-t у-u ф-f х-h ц-c ч-ch ш-sh щ-sch ъ- ы-y ь- э-e ю-yu я-ya"
    .split(' ').associate { it[0] to it.substring(2) }
internal fun slugify(s: String) = norm(s).map { translit[it] ?: if (it.isLetterOrDigit()) it.toString() else "-" }
    .joinToString("").replace(Regex("-+"), "-").trim('-')
private val dayNames = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")
/** "9:05" → 545; "24:00" is allowed as the end of a day; anything else → null. */
internal fun minutes(t: String): Int? = Regex("""(\d{1,2}):(\d{2})""").matchEntire(t.trim())?.destructured
    ?.let { (h, m) -> (h.toInt() * 60 + m.toInt()).takeIf { m.toInt() < 60 && it <= 24 * 60 } }
private fun hhmm(m: Int) = "%02d:%02d".format(m / 60, m % 60)

/** Content type from the first bytes; null when the bytes are no JPEG, PNG, GIF or WebP image. */
internal fun imageType(b: ByteArray): String? = when {
    b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte() -> "image/jpeg"
    b.size > 8 && b[0] == 0x89.toByte() && String(b, 1, 3) == "PNG" -> "image/png"
    b.size > 6 && String(b, 0, 4) == "GIF8" -> "image/gif"
    b.size > 12 && String(b, 0, 4) == "RIFF" && String(b, 8, 4) == "WEBP" -> "image/webp"
    else -> null
}

/** A small solid-colour PNG (RGB, 8 bit), written by hand so that no imaging library is needed. */
fun solidPng(rgb: Int, w: Int = 96, h: Int = 72): ByteArray {
    val raw = ByteArrayOutputStream()
    repeat(h) { raw.write(0); repeat(w) { raw.write(rgb shr 16 and 255); raw.write(rgb shr 8 and 255); raw.write(rgb and 255) } }
    val zipped = ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { it.write(raw.toByteArray()) } }.toByteArray()
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, body: ByteArray) {
        val typed = type.toByteArray() + body
        data.writeInt(body.size); data.write(typed)
        data.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
    chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
    chunk("IDAT", zipped)
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

class Portal(seed: JsonObject) {
    var clock: Clock = Clock.systemUTC()
    var accessTtl: Duration = Duration.ofHours(1)
    /** Where the portal "sends" mail (verification codes); main() prints it. */
    var log: (String) -> Unit = {}

    val help: JsonObject = seed["help"]?.jsonObject ?: JsonObject(emptyMap())
    val categories: Map<String, String> = seed["categories"]!!.jsonObject.mapValues { (it.value as JsonPrimitive).content }
    val cities: List<City> = seed.arr("cities").map { it.jsonObject }.map {
        City(it.s("slug"), it.s("name"), it.s("region"), (it["lat"] as JsonPrimitive).doubleOrNull ?: 0.0,
            (it["lon"] as JsonPrimitive).doubleOrNull ?: 0.0, ZoneId.of(it.s("zone").ifBlank { "Europe/Moscow" }))
    }
    val makes: List<Make> = seed.arr("makes").map { it.jsonObject }.map { m ->
        Make(m.s("slug").ifBlank { slugify(m.s("name")) }, m.s("name"), m.arr("aliases").map { (it as JsonPrimitive).content },
            m.arr("models").map { (it as JsonPrimitive).content }.map { Model(slugify(it), it) })
    }
    val yards = LinkedHashMap<Int, Yard>()
    val parts = LinkedHashMap<Int, Part>()
    val buyers = LinkedHashMap<Int, Buyer>()
    val media = HashMap<String, Media>()
    val requests = mutableListOf<PartRequest>()
    val deals = mutableListOf<Deal>()
    val watches = mutableListOf<Watch>()
    val alerts = mutableListOf<Alert>()
    val favParts = HashMap<String, LinkedHashSet<Int>>()
    /** owner → yard id → notify about new parts of that yard. */
    val favYards = HashMap<String, LinkedHashMap<Int, Boolean>>()
    val pushRegistrations = LinkedHashMap<String, PushRegistration>()
    val sentPushes = mutableListOf<SentPush>()
    val reports = mutableListOf<Report>()
    val suggestions = mutableListOf<Suggestion>()
    /** Yard id → the e-mail code that the last registration or resend "sent". */
    val verificationCodes = HashMap<Int, String>()
    private val sessions = HashMap<String, Session>()
    private val refreshes = HashMap<String, Session>()
    private val deviceYards = HashMap<String, Int>()
    private val random = SecureRandom()
    private var seq = 1000

    private fun now(): Instant = clock.instant()
    private fun nextId() = ++seq

    init {
        seed.arr("yards").map { it.jsonObject }.forEach { y ->
            yards[y.i("id")!!] = Yard(y.i("id")!!, y.s("slug"), y.s("name"), y.s("city"), y.s("address"), y.s("phone"), y.s("email"),
                y.s("login"), y.s("password"), y.s("inn"), y.arr("ratings").mapTo(mutableListOf()) { (it as JsonPrimitive).intOrNull ?: 5 },
                y.i("deals") ?: 0, y.b("online"), y.s("presence"),
                (y["hours"] as? JsonArray)?.map { it.jsonObject }?.map { Day(it.b("open"), it.s("from"), it.s("to")) },
                review = y.s("review").ifBlank { "APPROVED" })
        }
        val start = now().minus(Duration.ofDays(30))
        seed.arr("parts").map { it.jsonObject }.forEach { p ->
            val id = p.i("id")!!
            val photos = p.arr("photos").map { (it as JsonPrimitive).content }.mapTo(mutableListOf()) { colour ->
                storePhoto(solidPng(colour.removePrefix("#").toInt(16)))
            }
            parts[id] = Part(id, p.i("yard")!!, p.s("title"), p.s("oem"), p.s("make"), p.s("model"), p.i("year"), p.s("engine"),
                p.s("category").ifBlank { "OTHER" }, p.s("condition").ifBlank { "Оригинал, б/у" }, p.arr("defects").map { (it as JsonPrimitive).content },
                p.i("price") ?: 0, p.s("status").ifBlank { STOCK }, p.s("comment"), p.b("urgent"), photos, start.plus(Duration.ofHours(id.toLong())))
        }
        seed.arr("buyers").map { it.jsonObject }.forEach { b ->
            buyers[b.i("id")!!] = Buyer(b.i("id")!!, b.s("name"), b.s("phone"), b.s("email"), b.s("password"), b.s("citySlug"))
        }
        seed.arr("requests").map { it.jsonObject }.forEach { r ->
            val id = nextId()
            requests += PartRequest(id, id, "b:${r.i("buyer")}", r.i("partId"), r.i("partId")?.let { parts[it]?.yardId }, r.s("buyerName"),
                r.s("carBrand"), r.s("desc"), r.s("buyerPhone"), r.b("urgent"), now().minus(Duration.ofHours(2)), r.s("status").ifBlank { "NEW" })
        }
        seed.arr("deals").map { it.jsonObject }.forEach { d ->
            val part = parts[d.i("partId")]!!
            deals += Deal(nextId(), "b:${d.i("buyer")}", part.id, part.yardId, d.s("status").ifBlank { "PENDING" })
        }
    }

    // ---------------------------------------------------------------- identity and sessions

    private fun newSession(yard: Boolean, userId: Int): Session {
        fun token(p: String) = p + ByteArray(18).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val s = Session(token(if (yard) "ya_" else "ba_"), token(if (yard) "yr_" else "br_"), yard, userId, now().plus(accessTtl))
        sessions[s.access] = s; refreshes[s.refresh] = s
        return s
    }
    private fun drop(s: Session) { sessions.remove(s.access); refreshes.remove(s.refresh) }
    private fun live(bearer: String?, yard: Boolean): Session? =
        bearer?.let { sessions[it] }?.takeIf { it.yard == yard && it.expires.isAfter(now()) }

    fun buyerCaller(bearer: String?, device: String?, required: Boolean = false): Caller {
        if (bearer != null) {
            val b = live(bearer, false)?.let { buyers[it.userId] } ?: reject(401, "Сессия истекла, войдите снова")
            return Caller("b:${b.id}", b, device)
        }
        if (required) reject(401, "Войдите в аккаунт покупателя")
        return Caller("d:${device ?: reject(401, "Нет токена устройства")}", null, device)
    }

    fun yardSession(bearer: String?, device: String?): Pair<Yard, Session> {
        bearer ?: reject(401, "Войдите в кабинет разборки")
        val s = live(bearer, true) ?: reject(401, "Сессия истекла, войдите снова")
        val y = yards[s.userId] ?: reject(401, "Разборка не найдена")
        if (device != null) deviceYards[device] = y.id
        y.online = true; y.presence = "В сети"
        return y to s
    }
    fun yardOf(bearer: String?, device: String?) = yardSession(bearer, device).first

    /** Makes every issued access token stale, so the next call gets 401 and the client refreshes. */
    fun expireAccessTokens() {
        sessions.values.toList().forEach { s -> sessions[s.access] = Session(s.access, s.refresh, s.yard, s.userId, now().minusSeconds(1)).also { refreshes[s.refresh] = it } }
    }

    // ---------------------------------------------------------------- JSON views

    fun cityName(slug: String) = cities.firstOrNull { it.slug == slug }?.name ?: ""
    fun hoursText(h: List<Day>?): String {
        if (h == null || h.none { it.open }) return ""
        if (h.all { it.open && it.text() == h[0].text() }) return "Ежедневно ${h[0].text()}"
        val groups = mutableListOf<IntRange>()
        var start = 0
        for (i in 1..7) if (i == 7 || h[i].text() != h[start].text()) { groups += start until i; start = i }
        return groups.joinToString(", ") { r -> (if (r.first == r.last) dayNames[r.first] else "${dayNames[r.first]}–${dayNames[r.last]}") + " " + h[r.first].text() }
    }
    fun openLabel(y: Yard): String {
        val h = y.hours?.takeIf { d -> d.any { it.open } } ?: return ""
        val t = now().atZone(cities.firstOrNull { it.slug == y.city }?.zone ?: ZoneId.of("Europe/Moscow"))
        val today = t.dayOfWeek.value - 1
        val m = t.hour * 60 + t.minute
        val d = h[today]
        if (d.open && m >= minutes(d.from)!! && m < minutes(d.to)!!) return "Открыто до ${d.to}"
        if (d.open && m < minutes(d.from)!!) return "Закрыто · откроется в ${d.from}"
        val k = (1..7).first { h[(today + it) % 7].open }
        return "Закрыто · откроется " + (if (k == 1) "завтра" else dayNames[(today + k) % 7]) + " в ${h[(today + k) % 7].from}"
    }
    fun ratingLabel(y: Yard): String = y.average?.let {
        String.format(Locale.ROOT, "%.1f", it).replace('.', ',') + " · ${y.ratings.size} " + plural(y.ratings.size, "оценка", "оценки", "оценок")
    } ?: "Нет оценок"
    fun dealCount(y: Yard) = y.seedDeals + deals.count { it.yardId == y.id && it.status == "CONFIRMED" }
    fun approved(y: Yard) = y.review == "APPROVED"
    fun isPublic(p: Part) = p.status in setOf(STOCK, RESERVED, SOLD) && yards[p.yardId]?.let(::approved) == true

    fun yardBrief(y: Yard?): JsonObject = if (y == null) JsonObject(emptyMap()) else buildJsonObject {
        put("id", y.id); put("slug", y.slug); put("name", y.name); put("phone", y.phone); put("email", y.email)
        put("address", y.address); put("hours", hoursText(y.hours)); put("logoUrl", y.logoUrl)
        put("presenceOnline", y.online); put("presenceText", y.presence)
    }
    fun partJson(p: Part): JsonObject = buildJsonObject {
        val y = yards[p.yardId]
        put("id", p.id); put("title", p.title); put("href", "/parts/${p.id}"); put("oem", p.oem)
        put("makeName", p.make); put("modelName", p.model); put("year", p.year); put("engine", p.engine)
        put("categoryCode", p.category); put("categoryLabel", categories[p.category] ?: p.category)
        put("condition", p.condition); putJsonArray("defects") { p.defects.forEach { add(JsonPrimitive(it)) } }
        put("price", p.price); put("status", p.status)
        put("statusLabel", mapOf(DRAFT to "Черновик", STOCK to "В наличии", RESERVED to "Забронировано", SOLD to "Продано", REMOVED to "Снято")[p.status])
        put("actionLabel", mapOf(DRAFT to "Опубликовать", STOCK to "Запросить", RESERVED to "Встать в очередь", SOLD to "Найти похожую", REMOVED to "Вернуть в продажу")[p.status])
        put("comment", p.comment); put("urgent", p.urgent); put("cityName", cityName(y?.city ?: ""))
        put("yard", yardBrief(y))
        putJsonArray("photos") { p.photos.forEachIndexed { i, ph -> addJsonObject { put("id", ph.id); put("position", i); put("placeholder", false); put("url", ph.url) } } }
    }
    private fun partStub(p: Part?): JsonElement = p?.let { buildJsonObject { put("id", it.id); put("title", it.title); put("href", "/parts/${it.id}"); put("price", it.price) } } ?: JsonNull
    fun buyerJson(b: Buyer) = buildJsonObject {
        put("id", b.id); put("email", b.email); put("name", b.name); put("phone", b.phone); put("citySlug", b.citySlug); put("avatarUrl", b.avatarUrl)
    }
    fun meJson(y: Yard) = buildJsonObject {
        put("id", y.id); put("name", y.name); put("email", y.email); put("emailVerified", y.emailVerified); put("review", y.review)
        put("reviewNote", y.reviewNote); put("phone", y.phone); put("city", cityName(y.city)); put("address", y.address)
        put("hours", hoursText(y.hours)); put("hasSchedule", y.hours?.any { it.open } == true); put("logoUrl", y.logoUrl)
    }
    private fun yardAuth(y: Yard, s: Session) = buildJsonObject {
        put("emailVerified", y.emailVerified); put("review", y.review); put("reviewNote", y.reviewNote)
        put("accessToken", s.access); put("refreshToken", s.refresh); put("expiresAt", s.expires.toString()); put("yard", yardBrief(y))
    }
    private fun buyerAuth(b: Buyer, s: Session) = buildJsonObject {
        put("accessToken", s.access); put("refreshToken", s.refresh); put("emailVerified", false); put("buyer", buyerJson(b))
    }
    private fun page(list: List<Part>, size: Int, page: Int) = list.drop((page - 1) * size).take(size)

    // ---------------------------------------------------------------- catalogue and search

    /** By name, slug, alias or transliteration ("тойота" → toyota). */
    fun makeOf(text: String): Make? = norm(text).let { n -> makes.firstOrNull { norm(it.name) == n || it.slug == slugify(n) || it.aliases.any { a -> norm(a) == n } } }
    private fun modelOf(make: Make?, text: String): Model? =
        (make?.models ?: makes.flatMap { it.models }).firstOrNull { norm(it.name) == norm(text) || it.slug == slugify(text) }
    private fun modelName(text: String) = modelOf(null, text)?.name ?: text

    /** null = every city; otherwise the slugs whose slug, name or region equals the text (maybe none). */
    fun citySlugs(region: String?): Set<String>? {
        val n = norm(region ?: "").takeIf { it.isNotEmpty() } ?: return null
        return cities.filter { it.slug == n || norm(it.name) == n || norm(it.region) == n }.map { it.slug }.toSet()
    }
    private fun statusSet(s: String?): Set<String> = when (norm(s ?: "")) {
        "" -> setOf(STOCK, RESERVED)
        "stock" -> setOf(STOCK)
        "reserved" -> setOf(RESERVED)
        "sold" -> setOf(SOLD)
        "all" -> setOf(STOCK, RESERVED, SOLD)
        else -> reject(400, "Неизвестный статус: $s")
    }
    private fun matchesText(p: Part, q: String): Boolean {
        val hay = norm(listOf(p.title, p.oem, p.make, p.model, categories[p.category] ?: "", makeOf(p.make)?.aliases?.joinToString(" ") ?: "").joinToString(" "))
        val oem = norm(p.oem).filter(Char::isLetterOrDigit)
        return norm(q).split(Regex("\\s+")).filter { it.isNotEmpty() }.all { t ->
            hay.contains(t) || (t.any(Char::isDigit) && oem.contains(t.filter(Char::isLetterOrDigit)))
        }
    }
    /** Filters by make, model, q, category, city/region, rating (minimum average of the yard) and yard (slug). */
    private fun filterParts(list: Collection<Part>, q: Map<String, String>): List<Part> {
        val make = q["make"]?.takeIf { it.isNotBlank() }?.let { makeOf(it)?.name ?: it }
        val model = q["model"]?.takeIf { it.isNotBlank() }?.let { modelName(it) }
        val cities = citySlugs(q["city"]?.takeIf { it.isNotBlank() } ?: q["region"])
        val minRating = q["rating"]?.takeIf { it.isNotBlank() }?.let {
            it.trimEnd('+').replace(',', '.').toDoubleOrNull()?.takeIf { r -> r in 0.0..5.0 } ?: reject(400, "Рейтинг: число от 0 до 5")
        }
        return list.filter { p ->
            val y = yards[p.yardId]!!
            (make == null || norm(p.make) == norm(make)) && (model == null || norm(p.model) == norm(model)) &&
                (q["q"].isNullOrBlank() || matchesText(p, q["q"]!!)) &&
                (q["category"].isNullOrBlank() || p.category.equals(q["category"], true)) &&
                (cities == null || y.city in cities) && (q["yard"].isNullOrBlank() || y.slug == q["yard"]) &&
                (minRating == null || minRating == 0.0 || (y.average ?: 0.0) >= minRating)
        }
    }
    private fun sortParts(list: List<Part>, sort: String?): List<Part> = when (norm(sort ?: "")) {
        "", "new" -> list.sortedByDescending { it.created }
        "old" -> list.sortedBy { it.created }
        "price", "price_asc", "cheap" -> list.sortedWith(compareBy<Part> { it.price }.thenByDescending { it.created })
        "price_desc", "expensive" -> list.sortedWith(compareByDescending<Part> { it.price }.thenByDescending { it.created })
        "rating" -> list.sortedWith(compareByDescending<Part> { yards[it.yardId]?.average ?: -1.0 }.thenByDescending { it.created })
        else -> reject(400, "Неизвестная сортировка: $sort")
    }
    private fun positive(q: Map<String, String>, key: String, def: Int, max: Int) =
        q[key]?.takeIf { it.isNotBlank() }?.let { it.toIntOrNull()?.takeIf { n -> n in 1..max } ?: reject(400, "$key: число от 1 до $max") } ?: def

    fun partsPage(q: Map<String, String>): JsonObject {
        val statuses = statusSet(q["status"])
        val found = sortParts(filterParts(parts.values.filter { isPublic(it) && it.status in statuses }, q), q["sort"])
        val limit = positive(q, "limit", 24, 100)
        val pg = positive(q, "page", 1, 100_000)
        return buildJsonObject {
            put("total", found.size)
            putJsonArray("parts") { page(found, limit, pg).forEach { add(partJson(it)) } }
        }
    }
    fun part(id: Int): JsonObject = buildJsonObject { put("part", partJson(parts[id]?.takeIf(::isPublic) ?: reject(404, "Запчасть не найдена"))) }

    fun publicYards(q: String, region: String, sort: String): JsonObject {
        val cs = citySlugs(region)
        val words = norm(q).split(Regex("\\s+")).filter { it.isNotEmpty() }
        val list = yards.values.filter { y ->
            val hay = norm("${y.name} ${y.slug} ${cityName(y.city)} ${y.address}")
            approved(y) && (cs == null || y.city in cs) && words.all { hay.contains(it) }
        }
        val sorted = when (norm(sort)) {
            "" -> list
            "rating" -> list.sortedWith(compareByDescending<Yard> { it.average ?: -1.0 }.thenByDescending { it.ratings.size }.thenBy { it.name })
            "deals" -> list.sortedByDescending { dealCount(it) }
            "name" -> list.sortedBy { it.name }
            else -> reject(400, "Неизвестная сортировка: $sort")
        }
        return buildJsonObject {
            putJsonArray("yards") {
                sorted.forEach { y ->
                    val stock = parts.values.filter { it.yardId == y.id && it.status == STOCK }.sortedByDescending { it.created }
                    addJsonObject {
                        put("id", y.id); put("slug", y.slug); put("name", y.name); put("city", cityName(y.city))
                        put("address", y.address); put("label", ratingLabel(y))
                        putJsonArray("parts") { stock.take(6).forEach { add(partJson(it)) } }
                    }
                }
            }
        }
    }

    /** A yard's page by slug, or the page of a whole city (its approved yards) by city slug or name. */
    fun yardPage(slugOrCity: String, q: Map<String, String>): JsonObject {
        val yard = yards.values.firstOrNull { it.slug == slugOrCity && approved(it) }
        val city = if (yard == null) citySlugs(slugOrCity)?.takeIf { it.isNotEmpty() } else null
        if (yard == null && city == null) reject(404, "Разборка не найдена")
        val statuses = statusSet(q["status"])
        val base = parts.values.filter { p ->
            isPublic(p) && p.status in statuses && (if (yard != null) p.yardId == yard.id else yards[p.yardId]!!.city in city!!)
        }
        val found = sortParts(filterParts(base, q - "city" - "region" - "yard"), q["sort"])
        val size = 20
        val pg = positive(q, "page", 1, 100_000)
        return buildJsonObject {
            put("yard", if (yard != null) buildJsonObject {
                put("slug", yard.slug); put("name", yard.name); put("city", cityName(yard.city)); put("address", yard.address)
                put("hours", hoursText(yard.hours)); put("phone", yard.phone); put("logoUrl", yard.logoUrl); put("openLabel", openLabel(yard))
                put("schedule", yard.hours?.mapIndexed { i, d -> "${dayNames[i]}: ${d.text()}" }?.joinToString("\n") ?: "")
                put("presenceOnline", yard.online); put("presenceText", yard.presence)
            } else buildJsonObject {
                val c = cities.first { it.slug in city!! }
                put("slug", c.slug); put("name", "Разборки: ${c.name}"); put("city", c.name)
                put("presenceText", yards.values.count { it.city in city!! && approved(it) }.let { "$it " + plural(it, "разборка", "разборки", "разборок") })
            })
            put("total", found.size); put("page", pg); put("pages", maxOf(1, (found.size + size - 1) / size))
            putJsonArray("makes") {
                base.groupBy { it.make }.entries.sortedByDescending { it.value.size }.forEach { (make, ps) ->
                    addJsonObject {
                        put("slug", makeOf(make)?.slug ?: slugify(make)); put("name", make); put("count", ps.size)
                        putJsonArray("models") {
                            ps.groupBy { it.model }.entries.sortedByDescending { it.value.size }.forEach { (model, ms) ->
                                addJsonObject { put("slug", slugify(model)); put("name", model); put("count", ms.size) }
                            }
                        }
                    }
                }
            }
            putJsonArray("parts") { page(found, size, pg).forEach { add(partJson(it)) } }
        }
    }

    fun cities(lat: Double?, lon: Double?): JsonObject = buildJsonObject {
        val k = Math.cos(Math.toRadians(lat ?: 0.0))
        val list = if (lat == null || lon == null) cities else cities.sortedBy { (it.lat - lat) * (it.lat - lat) + (it.lon - lon) * k * (it.lon - lon) * k }
        putJsonArray("cities") { list.forEach { c -> addJsonObject { put("slug", c.slug); put("name", c.name); put("region", c.region); put("lat", c.lat); put("lon", c.lon) } } }
    }
    private fun <T> suggest(all: List<T>, q: String, vararg keys: (T) -> List<String>): List<T> {
        val n = norm(q)
        if (n.isEmpty()) return all
        val names = { t: T -> keys.flatMap { it(t) }.map(::norm) }
        return all.filter { t -> names(t).any { it.startsWith(n) } } + all.filter { t -> names(t).none { it.startsWith(n) } && names(t).any { it.contains(n) } }
    }
    fun suggestMakes(q: String): JsonObject = buildJsonObject {
        putJsonArray("makes") {
            suggest(makes, q, { listOf(it.name, it.slug) + it.aliases }).forEach { m ->
                val stock = parts.values.count { isPublic(it) && it.status == STOCK && norm(it.make) == norm(m.name) }
                addJsonObject {
                    put("slug", m.slug); put("name", m.name); put("hint", if (stock > 0) "$stock в наличии" else null)
                    putJsonArray("models") { m.models.forEach { md -> addJsonObject { put("slug", md.slug); put("name", md.name) } } }
                }
            }
        }
    }
    fun suggestModels(make: String, q: String): JsonObject = buildJsonObject {
        putJsonArray("models") { suggest(makeOf(make)?.models ?: emptyList(), q, { listOf(it.name, it.slug) }).forEach { addJsonObject { put("slug", it.slug); put("name", it.name) } } }
    }

    fun homeStats(region: String): JsonObject {
        val cs = citySlugs(region)
        val inRegion = { y: Yard -> approved(y) && (cs == null || y.city in cs) }
        val ps = parts.values.filter { isPublic(it) && inRegion(yards[it.yardId]!!) }
        val city = cities.firstOrNull { cs != null && it.slug in cs }
        return buildJsonObject {
            put("place", if (cs == null) "Вся Россия" else if (cs.size == 1) city!!.name else if (city != null) city.region else region)
            put("citySlug", if (cs?.size == 1) city!!.slug else "")
            put("stock", ps.count { it.status == STOCK }); put("reserved", ps.count { it.status == RESERVED }); put("sold", ps.count { it.status == SOLD })
            put("yards", yards.values.count(inRegion))
        }
    }
    fun topYards(region: String): JsonObject {
        val cs = citySlugs(region)
        val list = yards.values.filter { approved(it) && (cs == null || it.city in cs) }
            .sortedWith(compareByDescending<Yard> { dealCount(it) }.thenByDescending { it.average ?: -1.0 }).take(5)
        val city = cities.firstOrNull { cs?.size == 1 && it.slug in cs }
        return buildJsonObject {
            put("mode", when { list.isEmpty() -> "hidden"; list.any { dealCount(it) > 0 } -> "deals"; else -> "rating" })
            put("title", if (city != null) "Топ разборок: ${city.name}" else "Топ разборок России")
            put("cityName", city?.name ?: ""); put("href", if (city != null) "/yards?region=${city.slug}" else "/yards")
            putJsonArray("yards") {
                list.forEach { y ->
                    addJsonObject {
                        put("id", y.id); put("slug", y.slug); put("name", y.name); put("city", cityName(y.city)); put("logoUrl", y.logoUrl)
                        put("deals", dealCount(y)); put("average", y.average?.let { Math.round(it * 10) / 10.0 })
                        put("presenceOnline", y.online); put("presenceText", y.presence)
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- media

    private fun storePhoto(bytes: ByteArray): Photo {
        val id = nextId()
        val url = storeMedia("photos", id.toString(), bytes)
        return Photo(id, url)
    }
    /** Keeps the image and returns the URL path it is served at (/media/<kind>/<name>.<ext>). */
    fun storeMedia(kind: String, name: String, bytes: ByteArray): String {
        val type = imageType(bytes) ?: reject(400, "Файл не похож на изображение (JPEG, PNG, GIF или WebP)")
        if (bytes.size > 10 shl 20) reject(400, "Изображение больше 10 МБ")
        val url = "/media/$kind/$name.${type.substringAfter('/').replace("jpeg", "jpg")}"
        media[url] = Media(bytes, type)
        return url
    }

    // ---------------------------------------------------------------- alerts and push

    fun alert(target: String, text: String) {
        alerts += Alert(target, text, now())
        val yardId = target.takeIf { it.startsWith("y:") }?.drop(2)?.toIntOrNull()
        pushRegistrations.values.filter { target == "d:${it.device}" || (it.buyerId != null && target == "b:${it.buyerId}") || (yardId != null && deviceYards[it.device] == yardId) }
            .forEach { sentPushes += SentPush(it.token, text) }
    }
    private fun alertTargets(c: Caller) = setOfNotNull(c.owner, c.device?.let { "d:$it" }, c.device?.let { deviceYards[it] }?.let { "y:$it" })
    fun alertCount(c: Caller) = buildJsonObject { put("count", alerts.count { it.target in alertTargets(c) && !it.read }) }
    fun readAlerts(c: Caller): JsonObject {
        val mine = alerts.filter { it.target in alertTargets(c) }.reversed()
        return buildJsonObject { putJsonArray("alerts") { mine.take(50).forEach { add(JsonPrimitive(it.text)) } } }.also { mine.forEach { it.read = true } }
    }
    fun registerPush(c: Caller, token: String) {
        if (token.isBlank()) reject(400, "Пустой токен")
        val device = c.device ?: c.owner
        pushRegistrations.remove(device)
        pushRegistrations.values.removeIf { it.token == token }
        pushRegistrations[device] = PushRegistration(token, device, c.buyer?.id, now())
    }
    private fun notifyNewStock(p: Part) {
        if (p.status != STOCK || !isPublic(p)) return
        val y = yards[p.yardId]!!
        val price = "%,d".format(Locale.ROOT, p.price).replace(',', ' ')
        watches.filter { w ->
            !w.paused && (w.make.isBlank() || norm(makeOf(w.make)?.name ?: w.make) == norm(p.make)) &&
                (w.model.isBlank() || norm(modelName(w.model)) == norm(p.model)) && (w.query.isBlank() || matchesText(p, w.query))
        }.forEach { alert(it.owner, "По подписке «${it.label}»: ${p.title} ${p.make} ${p.model} — $price ₽") }
        favYards.filter { it.value[y.id] == true }.keys.forEach { alert(it, "Новое у «${y.name}»: ${p.title} ${p.make} ${p.model} — $price ₽") }
    }

    // ---------------------------------------------------------------- buyers

    private fun moveOwner(from: String, to: String) {
        favParts.remove(from)?.let { favParts.getOrPut(to) { LinkedHashSet() }.addAll(it) }
        favYards.remove(from)?.let { favYards.getOrPut(to) { LinkedHashMap() }.putAll(it) }
        watches.filter { it.owner == from }.forEach { it.owner = to }
        requests.filter { it.owner == from }.forEach { it.owner = to }
        deals.filter { it.owner == from }.forEach { it.owner = to }
        alerts.filter { it.target == from }.forEach { it.target = to }
    }
    private fun findBuyer(login: String) = buyers.values.firstOrNull {
        if ("@" in login) it.email.equals(login.trim(), true) else phoneKey(login).length == 11 && phoneKey(it.phone) == phoneKey(login)
    }
    fun buyerRegister(body: JsonObject, device: String?): JsonObject {
        val login = body.s("login")
        val email = login.takeIf { "@" in it }
        if (email != null && !Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email)) reject(400, "Неверный e-mail")
        if (email == null && phoneKey(login).let { it.length != 11 || it[0] != '7' }) reject(400, "Укажите телефон или e-mail")
        if (body.s("password").length < 4) reject(400, "Пароль: не короче 4 символов")
        if (findBuyer(login) != null) reject(409, "Аккаунт с таким логином уже есть")
        val b = Buyer(nextId(), body.s("name"), if (email == null) "+" + phoneKey(login) else "", email ?: "", body.s("password"), "")
        buyers[b.id] = b
        device?.let { moveOwner("d:$it", "b:${b.id}") }
        return buyerAuth(b, newSession(false, b.id))
    }
    fun buyerLogin(body: JsonObject, device: String?): JsonObject {
        val b = findBuyer(body.s("login"))?.takeIf { it.password == body.s("password") } ?: reject(403, "Неверный логин или пароль")
        device?.let { moveOwner("d:$it", "b:${b.id}") }
        return buyerAuth(b, newSession(false, b.id))
    }
    fun refresh(token: String, yard: Boolean): JsonObject {
        val old = refreshes[token]?.takeIf { it.yard == yard } ?: reject(401, "Сессия истекла, войдите снова")
        drop(old)
        val s = newSession(yard, old.userId)
        return if (yard) yardAuth(yards[s.userId] ?: reject(401, "Разборка не найдена"), s) else buyerAuth(buyers[s.userId] ?: reject(401, "Аккаунт удалён"), s)
    }
    fun logout(bearer: String?, device: String?, yard: Boolean) {
        val s = live(bearer, yard) ?: return
        drop(s)
        if (yard) {
            device?.let { deviceYards.remove(it) }
            yards[s.userId]?.let { if (sessions.values.none { x -> x.yard && x.userId == it.id }) { it.online = false; it.presence = "Был недавно" } }
        }
    }
    fun deleteBuyer(c: Caller, password: String) {
        val b = c.buyer!!
        // A phone-code account (no e-mail) is deleted by its session alone, with an empty password.
        if (password != b.password && !(password.isEmpty() && b.email.isBlank())) reject(403, "Неверный пароль")
        buyers.remove(b.id)
        sessions.values.filter { !it.yard && it.userId == b.id }.forEach(::drop)
        moveOwner(c.owner, "x:${b.id}")
        favParts.remove("x:${b.id}"); favYards.remove("x:${b.id}"); watches.removeIf { it.owner == "x:${b.id}" }
        pushRegistrations.values.removeIf { it.buyerId == b.id }
    }
    fun setBuyerAvatar(b: Buyer, bytes: ByteArray?) =
        buildJsonObject { b.avatarUrl = bytes?.let { storeMedia("avatars", "b${b.id}-${nextId()}", it) }; put("avatarUrl", b.avatarUrl) }

    fun favoriteParts(c: Caller) = buildJsonObject { putJsonArray("favorites") { favParts[c.owner].orEmpty().forEach { add(JsonPrimitive(it)) } } }
    fun setFavoritePart(c: Caller, id: Int, on: Boolean): JsonObject {
        if (on) { parts[id]?.takeIf(::isPublic) ?: reject(404, "Запчасть не найдена"); favParts.getOrPut(c.owner) { LinkedHashSet() } += id }
        else favParts[c.owner]?.remove(id)
        return favoriteParts(c)
    }
    fun favoriteYards(c: Caller) = buildJsonObject {
        putJsonArray("yards") {
            favYards[c.owner].orEmpty().forEach { (id, notify) ->
                yards[id]?.let { y -> addJsonObject { put("name", y.name); put("city", cityName(y.city)); put("notifyNew", notify) } }
            }
        }
    }
    fun setFavoriteYard(c: Caller, id: Int, on: Boolean): JsonObject {
        if (on) { yards[id]?.takeIf(::approved) ?: reject(404, "Разборка не найдена"); favYards.getOrPut(c.owner) { LinkedHashMap() }.putIfAbsent(id, true) }
        else favYards[c.owner]?.remove(id)
        return favoriteYards(c)
    }

    private fun watchJson(w: Watch) = buildJsonObject { put("id", w.id); put("label", w.label); put("paused", w.paused) }
    fun createWatch(c: Caller, body: JsonObject): JsonObject {
        if (body.s("query").isBlank() && body.s("make").isBlank() && body.s("model").isBlank()) reject(400, "Укажите, что искать")
        val make = body.s("make").let { makeOf(it)?.name ?: it }
        val w = Watch(nextId(), c.owner, body.s("query"), make, body.s("model").let { if (it.isBlank()) it else modelName(it) }, body.s("note"))
        watches += w
        return buildJsonObject { put("watch", watchJson(w)) }
    }
    fun watchList(c: Caller) = buildJsonObject { putJsonArray("watches") { watches.filter { it.owner == c.owner }.forEach { add(watchJson(it)) } } }
    fun deleteWatch(c: Caller, id: Int) { if (!watches.removeIf { it.id == id && it.owner == c.owner }) reject(404, "Подписка не найдена") }

    // ---------------------------------------------------------------- requests and deals

    private val statusHint = mapOf("NEW" to "Ждёт ответа разборки", "IN_WORK" to "Разборка взяла в работу", "CLOSED" to "Заявка закрыта")
    fun createRequest(c: Caller, body: JsonObject): JsonObject {
        val partId = body.i("partId")
        val part = partId?.let { id -> parts[id]?.takeIf(::isPublic) ?: reject(404, "Запчасть не найдена") }
        if (part != null && part.status == SOLD) reject(400, "Запчасть уже продана")
        if (part == null && body.s("desc").isBlank()) reject(400, "Опишите, какая запчасть нужна")
        val phone = body.s("buyerPhone").ifBlank { c.buyer?.phone ?: "" }
        if (phone.isNotBlank() && phoneKey(phone).length != 11) reject(400, "Неверный номер телефона")
        val id = nextId()
        val r = PartRequest(id, id, c.owner, part?.id, part?.yardId, body.s("buyerName").ifBlank { c.buyer?.name ?: "" },
            body.s("carBrand"), body.s("desc"), phone, body.b("urgent"), now())
        requests += r
        val what = part?.let { "${it.title} ${it.make} ${it.model}" } ?: r.desc.take(60)
        (if (part != null) listOf(yards[part.yardId]!!) else yards.values.filter(::approved)).forEach { alert("y:${it.id}", "Новая заявка №${r.number}: $what") }
        return buildJsonObject { put("id", r.id); put("number", r.number) }
    }
    fun myRequests(c: Caller) = buildJsonObject {
        putJsonArray("requests") {
            requests.filter { it.owner == c.owner }.reversed().forEach { r ->
                val part = r.partId?.let { parts[it] }
                val yard = r.yardId?.let { yards[it] }
                addJsonObject {
                    put("id", r.id); put("number", r.number); put("status", r.status); put("result", r.result)
                    put("label", "Заявка №${r.number}: " + (part?.title ?: r.desc.take(60))); put("hint", statusHint[r.status])
                    put("phone", yard?.phone ?: ""); put("message", r.desc); put("customText", r.carBrand)
                    put("part", partStub(part)); put("yard", yardBrief(yard))
                }
            }
        }
    }
    private fun visibleTo(r: PartRequest, y: Yard) = if (r.partId != null) parts[r.partId]?.yardId == y.id else r.yardId == null || r.yardId == y.id
    fun yardRequests(y: Yard) = buildJsonObject {
        val fmt = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(cities.firstOrNull { it.slug == y.city }?.zone ?: ZoneId.of("Europe/Moscow"))
        putJsonArray("requests") {
            requests.filter { visibleTo(it, y) }.reversed().forEach { r ->
                val n = requests.count { it.owner == r.owner }
                val bought = deals.count { it.owner == r.owner && it.status == "CONFIRMED" }
                addJsonObject {
                    put("id", r.id); put("number", r.number); put("status", r.status); put("result", r.result)
                    put("name", r.buyerName.ifBlank { "Покупатель" })
                    put("buyerScore", if (n <= 1 && bought == 0) "Новый покупатель" else "$n ${plural(n, "заявка", "заявки", "заявок")} · $bought ${plural(bought, "покупка", "покупки", "покупок")}")
                    put("phone", r.phone); put("message", r.desc)
                    put("customText", listOf(r.carBrand, if (r.urgent) "срочно" else "").filter { it.isNotBlank() }.joinToString(" · "))
                    put("part", partStub(r.partId?.let { parts[it] })); put("createdAt", fmt.format(r.created))
                }
            }
        }
    }
    fun setRequestStatus(y: Yard, id: Int, status: String) {
        val r = requests.firstOrNull { it.id == id && visibleTo(it, y) } ?: reject(404, "Заявка не найдена")
        val s = status.uppercase()
        if (s !in statusHint) reject(400, "Статус: NEW, IN_WORK или CLOSED")
        if (s == r.status) return
        if (r.status == "CLOSED") reject(400, "Заявка уже закрыта")
        r.status = s; r.yardId = y.id
        when (s) {
            "IN_WORK" -> alert(r.owner, "Заявка №${r.number}: «${y.name}» взяла её в работу")
            "NEW" -> alert(r.owner, "Заявка №${r.number} снова ждёт ответа")
            "CLOSED" -> {
                r.result = "Закрыта разборкой «${y.name}»"
                val part = r.partId?.let { parts[it] }
                if (part != null && deals.none { it.owner == r.owner && it.partId == part.id }) {
                    deals += Deal(nextId(), r.owner, part.id, y.id, "PENDING")
                    alert(r.owner, "«${y.name}» закрыла заявку №${r.number}. Вы купили «${part.title}»? Ответьте в «Покупках»")
                } else alert(r.owner, "Заявка №${r.number} закрыта разборкой «${y.name}»")
            }
        }
    }
    fun buyerDeals(c: Caller) = buildJsonObject {
        putJsonArray("deals") {
            deals.filter { it.owner == c.owner }.reversed().forEach { d ->
                addJsonObject {
                    put("id", d.id); put("status", d.status); put("partTitle", parts[d.partId]?.title ?: ""); put("yardName", yards[d.yardId]?.name ?: "")
                    put("canAnswer", d.status == "PENDING"); put("canRate", d.status == "CONFIRMED" && d.stars == null)
                    put("stars", d.stars); put("text", d.text)
                }
            }
        }
    }
    /**
     * answer: "yes"/"accept"/"confirm"/"да" confirms a pending deal (the part becomes SOLD);
     * "no"/"decline"/"reject"/"нет" declines it; "N" or "N:text" (N = 1…5) rates it, confirming it first if pending.
     */
    fun answerDeal(c: Caller, id: Int, answer: String) {
        val d = deals.firstOrNull { it.id == id && it.owner == c.owner } ?: reject(404, "Сделка не найдена")
        val a = norm(answer)
        val rating = Regex("""(?:rate[:\s]*)?([1-5])(?:\s*[:\-–·]\s*|\s+|$)(.*)""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
            .matchEntire(answer.trim())
        fun confirm() { d.status = "CONFIRMED"; parts[d.partId]?.takeIf { it.status == STOCK || it.status == RESERVED }?.status = SOLD }
        when {
            a in setOf("yes", "accept", "confirm", "bought", "да") -> { if (d.status != "PENDING") reject(400, "Сделка уже подтверждена или отклонена"); confirm() }
            a in setOf("no", "decline", "reject", "нет") -> { if (d.status != "PENDING") reject(400, "Сделка уже подтверждена или отклонена"); d.status = "DECLINED" }
            rating != null -> {
                if (d.status == "DECLINED" || d.stars != null) reject(400, "Эту сделку нельзя оценить")
                if (d.status == "PENDING") confirm()
                d.stars = rating.groupValues[1].toInt()
                d.text = rating.groupValues[2].trim()
                yards[d.yardId]?.ratings?.add(d.stars!!)
                yards[d.yardId]?.let { alert("y:${it.id}", "Новая оценка ${d.stars}★ за «${parts[d.partId]?.title}»") }
            }
            else -> reject(400, "Ответ: yes, no или оценка 1–5")
        }
    }

    // ---------------------------------------------------------------- reports, suggestions

    fun report(c: Caller?, body: JsonObject) {
        val type = body.s("type").uppercase()
        val id = body.i("id") ?: reject(400, "Нет id")
        when (type) {
            "PART" -> parts[id]?.takeIf(::isPublic) ?: reject(404, "Запчасть не найдена")
            "YARD" -> yards[id] ?: reject(404, "Разборка не найдена")
            else -> reject(400, "type: PART или YARD")
        }
        if (body.s("reason").isBlank()) reject(400, "Укажите причину")
        reports += Report(type, id, body.s("reason"), c?.owner)
    }
    fun suggestion(c: Caller?, body: JsonObject) {
        val shot = body.s("screenshot").takeIf { it.isNotBlank() }?.let {
            runCatching { Base64.getDecoder().decode(it) }.getOrNull() ?: reject(400, "Скриншот: неверный base64")
        }
        if (body.s("text").isBlank() && shot == null) reject(400, "Напишите, что предлагаете")
        val anonymous = body.b("anonymous")
        suggestions += Suggestion(body.s("category"), body.s("text"), body.s("contact"), body.b("flag"), anonymous, shot, if (anonymous) null else c?.owner)
    }

    // ---------------------------------------------------------------- yards

    fun yardLogin(body: JsonObject, device: String?): JsonObject {
        val login = body.s("login")
        val y = yards.values.firstOrNull {
            it.login.equals(login, true) || it.email.equals(login, true) || (phoneKey(login).length == 11 && phoneKey(it.phone) == phoneKey(login))
        }?.takeIf { it.password == body.s("password") } ?: reject(403, "Неверный логин или пароль")
        val s = newSession(true, y.id)
        if (device != null) deviceYards[device] = y.id
        y.online = true; y.presence = "В сети"
        return yardAuth(y, s)
    }
    private fun sendCode(y: Yard) {
        val code = "%06d".format(random.nextInt(1_000_000))
        verificationCodes[y.id] = code
        log("e-mail to ${y.email}: код подтверждения $code")
    }
    fun yardRegister(body: JsonObject, device: String?): JsonObject {
        val email = body.s("email"); val login = body.s("login").ifBlank { email }; val phone = body.s("phone"); val inn = body.s("inn")
        val problems = listOfNotNull(
            "название".takeIf { body.s("name").length < 2 },
            "e-mail".takeIf { !Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email) },
            "пароль (от 6 символов)".takeIf { body.s("password").length < 6 },
            "телефон".takeIf { phoneKey(phone).length != 11 },
            "ИНН (10 или 12 цифр)".takeIf { !Regex("""\d{10}|\d{12}""").matches(inn) },
            "адрес".takeIf { body.s("address").isBlank() },
        )
        if (problems.isNotEmpty()) reject(400, "Проверьте: " + problems.joinToString(", "))
        if (yards.values.any { it.login.equals(login, true) || it.email.equals(email, true) || phoneKey(it.phone) == phoneKey(phone) })
            reject(409, "Разборка с таким логином, e-mail или телефоном уже есть")
        val base = slugify(body.s("name")).ifBlank { "yard" }
        val slug = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { s -> yards.values.none { it.slug == s } }
        val city = cities.firstOrNull { norm(body.s("address")).contains(norm(it.name)) }?.slug ?: ""
        val y = Yard(nextId(), slug, body.s("name"), city, body.s("address"), phone, email, login, body.s("password"), inn,
            online = true, presence = "В сети", review = "PENDING", reviewNote = "Документы на проверке. Обычно это занимает один рабочий день.",
            emailVerified = false, documents = body["documents"] ?: JsonArray(emptyList()))
        yards[y.id] = y
        sendCode(y)
        if (device != null) deviceYards[device] = y.id
        return yardAuth(y, newSession(true, y.id))
    }
    fun resendCode(y: Yard) { if (y.emailVerified) reject(400, "E-mail уже подтверждён"); sendCode(y) }
    fun verify(y: Yard, s: Session, code: String): JsonObject {
        if (!y.emailVerified) {
            if (code.isBlank() || verificationCodes[y.id] != code.trim()) reject(400, "Неверный код")
            y.emailVerified = true; verificationCodes.remove(y.id)
        }
        return yardAuth(y, s)
    }
    /** Moderation, which the real portal does by hand: makes a registered yard public. */
    fun approve(y: Yard) { y.review = "APPROVED"; y.reviewNote = ""; parts.values.filter { it.yardId == y.id }.forEach(::notifyNewStock) }

    fun saveHours(y: Yard, days: List<JsonElement>) {
        if (days.size != 7) reject(400, "Нужно 7 дней, пришло ${days.size}")
        y.hours = days.map { it as? JsonObject ?: reject(400, "День — объект {open, from, to}") }.map { d ->
            if (!d.b("open")) Day(false, "", "") else {
                val f = minutes(d.s("from")); val t = minutes(d.s("to"))
                if (f == null || t == null || t <= f) reject(400, "${d.s("from")}–${d.s("to")}: «до» должно быть позже «с»")
                Day(true, hhmm(f), hhmm(t))
            }
        }
    }
    fun setLogo(y: Yard, bytes: ByteArray?) = buildJsonObject { y.logoUrl = bytes?.let { storeMedia("logos", "y${y.id}-${nextId()}", it) }; put("logoUrl", y.logoUrl) }

    fun yardParts(y: Yard, q: Map<String, String>) = buildJsonObject {
        val st = q["status"]?.uppercase()?.takeIf { it.isNotBlank() }
        val mine = parts.values.filter { it.yardId == y.id && (st == null || it.status == st) }.sortedByDescending { it.created }
        put("total", mine.size); putJsonArray("parts") { mine.forEach { add(partJson(it)) } }
    }
    /** A PartDraft: absent keys mean the draft's defaults (the client leaves defaults out). */
    fun publishPart(y: Yard, d: JsonObject): JsonObject {
        val price = d.s("price").filter { !it.isWhitespace() && it != '₽' }.toIntOrNull()
        val year = d.s("year").takeIf { it.isNotBlank() }?.toIntOrNull()
        val category = d.s("category").ifBlank { "HEADLIGHT" }.uppercase()
        val thisYear = now().atZone(ZoneId.of("Europe/Moscow")).year
        val problems = listOfNotNull(
            "название".takeIf { d.s("title").length < 2 }, "марку".takeIf { d.s("make").isBlank() }, "модель".takeIf { d.s("model").isBlank() },
            "цену (целое число больше 0)".takeIf { price == null || price <= 0 },
            "год (1950–${thisYear + 1})".takeIf { d.s("year").isNotBlank() && (year == null || year !in 1950..thisYear + 1) },
            "категорию".takeIf { category !in categories },
        )
        if (problems.isNotEmpty()) reject(400, "Укажите " + problems.joinToString(", "))
        val make = makeOf(d.s("make"))
        val model = make?.let { modelOf(it, d.s("model")) }?.name ?: d.s("model")
        val p = Part(nextId(), y.id, d.s("title"), d.s("oem"), make?.name ?: d.s("make"), model, year, "", category,
            d.s("condition").ifBlank { "Оригинал, б/у" }, emptyList(), price!!, if (d.b("publish", true)) STOCK else DRAFT,
            d.s("comment"), false, mutableListOf(), now())
        parts[p.id] = p
        notifyNewStock(p)
        return buildJsonObject { put("part", partJson(p)) }
    }
    fun addPhoto(y: Yard, partId: Int, bytes: ByteArray): JsonObject {
        val p = parts[partId]?.takeIf { it.yardId == y.id } ?: reject(404, "Запчасть не найдена")
        if (p.photos.size >= 12) reject(400, "Не больше 12 фото")
        p.photos += storePhoto(bytes)
        return buildJsonObject { put("part", partJson(p)) }
    }
}
