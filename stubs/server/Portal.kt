/*
 * The stub portal's in-memory state, seeded from seed.json, with the rules and JSON views that the
 * endpoints (StubServer.kt) share. The app decodes answers ignoring unknown keys, so a view may be an
 * entity's own JSON with more keys than a DTO reads, and one view may serve several DTOs.
 */
package stubs.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.*

/** An answer other than 2xx: the server sends {"message": message} with this status. */
class ApiError(val status: Int, message: String) : RuntimeException(message)

fun reject(status: Int, message: String): Nothing = throw ApiError(status, message)

const val DRAFT = "DRAFT"
const val STOCK = "STOCK"
const val RESERVED = "RESERVED"
const val SOLD = "SOLD"

@Serializable
class City(val slug: String, val name: String, val region: String, val lat: Double, val lon: Double)

@Serializable
class Make(val name: String, val models: List<String>)

@Serializable
class Day(val open: Boolean, val from: String = "", val to: String = "")

@Serializable
class Yard(
    val id: Int, val slug: String, val name: String, val city: String, val address: String, val phone: String,
    val email: String, val login: String, val password: String,
    val ratings: MutableList<Int> = mutableListOf(),
    var hours: List<Day> = emptyList(),
    var logoUrl: String? = null,
    var review: String = "APPROVED",
    var emailVerified: Boolean = true,
) {
    val average: Double? get() = if (ratings.isEmpty()) null else ratings.average()
}

@Serializable
class Part(
    val id: Int, val yardId: Int, val title: String, val oem: String = "", val makeName: String, val modelName: String,
    val year: Int? = null, val categoryCode: String, val condition: String = "Оригинал, б/у", val price: Int,
    var status: String, val comment: String = "", val urgent: Boolean = false,
    /** Photo URLs; in seed.json the colours of the photos made at start. */
    val photos: MutableList<String> = mutableListOf(),
)

@Serializable
class Buyer(
    val id: Int, val name: String, val phone: String, val email: String, val password: String,
    val citySlug: String = "", var avatarUrl: String? = null,
)

/** owner, here and below, is "b:<buyer id>", or "d:<X-Buyer-Token>" for a device with no buyer logged in. */
@Serializable
class PartRequest(
    val id: Int, val owner: String, val partId: Int?, var yardId: Int?, val buyerName: String, val carBrand: String,
    val desc: String, val phone: String, var status: String = "NEW",
    val createdAt: String = LocalDateTime.now().withNano(0).toString().replace('T', ' '),
) {
    val number: Int get() = id
}

@Serializable
class Deal(val id: Int, val owner: String, val partId: Int, val yardId: Int, var status: String, var stars: Int? = null)

@Serializable
class Seed(
    val cities: List<City>, val categories: Map<String, String>, val makes: List<Make>, val yards: List<Yard>,
    val parts: List<Part>, val buyers: List<Buyer>, val requests: List<PartRequest>, val deals: List<Deal>,
)

class Watch(val id: Int, val owner: String, val label: String)
/** owner is a buyer's, or "y:<yard id>" for a yard. */
class Alert(val owner: String, val text: String, var read: Boolean = false)
class Report(val type: String, val targetId: Int, val reason: String, val from: String?)
class Suggestion(
    val category: String, val text: String, val contact: String, val flag: Boolean, val anonymous: Boolean,
    val screenshot: ByteArray?, val from: String?,
)
class Session(val access: String, val refresh: String, val yard: Boolean, val userId: Int, var expired: Boolean = false)
class Media(val bytes: ByteArray, val type: String)

fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""

/** A JSON object from pairs whose values are strings, numbers, booleans, JSON or lists; null values are left out. */
fun jsonOf(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.filter { it.second != null }.associate { it.first to toJson(it.second) })

fun toJson(value: Any?): JsonElement = when (value) {
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Iterable<*> -> JsonArray(value.map(::toJson))
    else -> error("no JSON for $value")
}

val wire = Json { encodeDefaults = true }

/** An entity's JSON, less its password and owner, with [extra] keys added or replaced. */
inline fun <reified T> view(entity: T, vararg extra: Pair<String, Any?>) =
    JsonObject(wire.encodeToJsonElement(entity).jsonObject - listOf("password", "owner") + jsonOf(*extra))

fun norm(text: String) = text.lowercase().replace('ё', 'е').trim()
fun slugOf(text: String) = norm(text).replace(' ', '-')

/** The last 10 digits of a phone number: "8 (999) 000-11-22" and "+79990001122" are one phone. */
fun phoneKey(text: String) = text.filter(Char::isDigit).takeLast(10)

/** "9:05" → 545; null unless a time of day. */
fun minutes(time: String): Int? {
    val (hours, mins) = Regex("""(\d{1,2}):(\d{2})""").matchEntire(time)?.destructured ?: return null
    return (hours.toInt() * 60 + mins.toInt()).takeIf { mins.toInt() < 60 && it <= 24 * 60 }
}

/** A small PNG of one colour ("#rrggbb"). */
fun solidPng(color: String): ByteArray {
    val image = BufferedImage(96, 72, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    graphics.color = Color.decode(color)
    graphics.fillRect(0, 0, image.width, image.height)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

class Portal(seedJson: String) {
    /** Where the portal "sends" mail (verification codes); main() prints it. */
    var log: (String) -> Unit = {}

    private val seed = Json.decodeFromString<Seed>(seedJson)
    val cities = seed.cities
    val categories = seed.categories
    val makes = seed.makes
    val yards = seed.yards.associateByTo(LinkedHashMap()) { it.id }
    val parts = seed.parts.associateByTo(LinkedHashMap()) { it.id }
    val buyers = seed.buyers.associateByTo(LinkedHashMap()) { it.id }
    val requests = seed.requests.toMutableList()
    val deals = seed.deals.toMutableList()
    val watches = mutableListOf<Watch>()
    /** Owner → ids of its favourite parts, and of its favourite yards. */
    val favoriteParts = HashMap<String, MutableSet<Int>>()
    val favoriteYards = HashMap<String, MutableSet<Int>>()
    val alerts = mutableListOf<Alert>()
    val media = HashMap<String, Media>()
    /** Device (or owner) → push token. */
    val pushRegistrations = LinkedHashMap<String, String>()
    val reports = mutableListOf<Report>()
    val suggestions = mutableListOf<Suggestion>()
    /** Yard id → the e-mail code that the last registration or resend "sent". */
    val verificationCodes = HashMap<Int, String>()
    val sessions = mutableListOf<Session>()
    /** Device → the yard logged in on it, whose alerts the device gets too. */
    val deviceYards = HashMap<String, Int>()
    private var lastId = 1000

    init {
        parts.values.forEach { part -> part.photos.replaceAll { color -> storeMedia("photos", solidPng(color)) } }
    }

    fun nextId() = ++lastId

    fun live(bearer: String?, yard: Boolean) = sessions.firstOrNull { it.access == bearer && it.yard == yard && !it.expired }

    /** Opens a session: the tokens, and the account's JSON under [key]. */
    private fun auth(yard: Boolean, userId: Int, key: String, account: JsonObject): JsonObject {
        val session = Session("a-${UUID.randomUUID()}", "r-${UUID.randomUUID()}", yard, userId)
        sessions += session
        return jsonOf("accessToken" to session.access, "refreshToken" to session.refresh, key to account)
    }

    fun buyerAuth(buyer: Buyer) = auth(false, buyer.id, "buyer", view(buyer))

    /** The tokens, the yard and where its sign-up stands; the device, if any, then acts for the yard. */
    fun yardAuth(yard: Yard, device: String?): JsonObject {
        device?.let { deviceYards[it] = yard.id }
        val json = yardJson(yard)
        return JsonObject(auth(true, yard.id, "yard", json) + json.filterKeys { it in setOf("emailVerified", "review", "reviewNote") })
    }

    /** A refresh token is good once: it ends its session and opens a new one. */
    fun refresh(token: String, yard: Boolean): JsonObject {
        val old = sessions.firstOrNull { it.refresh == token && it.yard == yard } ?: reject(401, "Сессия истекла")
        sessions -= old
        return if (yard) yardAuth(yards.getValue(old.userId), null) else buyerAuth(buyers.getValue(old.userId))
    }

    fun approved(yard: Yard) = yard.review == "APPROVED"
    fun isPublic(part: Part) = part.status in setOf(STOCK, RESERVED, SOLD) && approved(yards.getValue(part.yardId))
    fun publicPart(id: Int) = parts[id]?.takeIf(::isPublic) ?: reject(404, "Запчасть не найдена")

    /** A yard as YardBrief, YardPublicDto, YardListDto, TopYardDto, MeDto and AuthResponse read it. */
    fun yardJson(yard: Yard): JsonObject {
        val days = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")
        val open = yard.hours.withIndex().filter { it.value.open }
        return view(
            yard, "city" to cities.firstOrNull { it.slug == yard.city }?.name,
            "hours" to open.joinToString(", ") { "${days[it.index]} ${it.value.from}–${it.value.to}" },
            "hasSchedule" to open.isNotEmpty(), "reviewNote" to if (approved(yard)) "" else "Документы на проверке",
        )
    }

    fun partJson(part: Part): JsonObject {
        val yard = yardJson(yards.getValue(part.yardId))
        val photos = part.photos.map { jsonOf("placeholder" to false, "url" to it) }
        return view(part, "categoryLabel" to categories[part.categoryCode], "cityName" to yard["city"], "yard" to yard, "photos" to photos)
    }

    /** The approved yards of a city or region (by slug, name or region name); every one for "". */
    fun yardsIn(region: String): List<Yard> {
        val text = norm(region)
        val slugs = cities.filter { it.slug == text || norm(it.name) == text || norm(it.region) == text }.map { it.slug }
        return yards.values.filter { approved(it) && (text.isEmpty() || it.city in slugs) }
    }

    /**
     * The public parts among [list] with the status asked (stock and reserved by default), of the
     * make and model (name or slug), with every word of q, in the city, of yards rated at least
     * "rating"; newest first, or sorted by "price" or by the yard's "rating".
     */
    fun findParts(list: Collection<Part>, query: Map<String, String>): List<Part> {
        val statuses = query["status"]?.let { setOf(it.uppercase()) } ?: setOf(STOCK, RESERVED)
        val make = slugOf(query["make"].orEmpty())
        val model = slugOf(query["model"].orEmpty())
        val words = norm(query["q"].orEmpty()).split(' ')
        val yardIds = yardsIn(query["city"].orEmpty()).map { it.id }
        val minRating = query["rating"]?.toDoubleOrNull() ?: 0.0
        val found = list.filter { part ->
            val about = norm("${part.title} ${part.oem} ${part.makeName} ${part.modelName} ${categories[part.categoryCode]}")
            isPublic(part) && part.status in statuses && part.yardId in yardIds &&
                (make.isEmpty() || slugOf(part.makeName) == make) &&
                (model.isEmpty() || slugOf(part.modelName) == model) &&
                words.all { about.contains(it) } &&
                (yards.getValue(part.yardId).average ?: 0.0) >= minRating
        }.sortedByDescending { it.id }
        return when (query["sort"]) {
            "price" -> found.sortedBy { it.price }
            "rating" -> found.sortedByDescending { yards.getValue(it.yardId).average ?: 0.0 }
            else -> found
        }
    }

    /** Keeps an image (PNG, else taken for JPEG) and returns the path it is served at. */
    fun storeMedia(kind: String, bytes: ByteArray): String {
        if (bytes.isEmpty()) reject(400, "Нет изображения")
        val type = if (bytes.size > 3 && String(bytes, 1, 3) == "PNG") "png" else "jpeg"
        val url = "/media/$kind/${nextId()}.$type"
        media[url] = Media(bytes, "image/$type")
        return url
    }

    fun alert(owner: String, text: String) {
        alerts += Alert(owner, text)
    }

    fun sendCode(yard: Yard) {
        val code = "%06d".format(Random.nextInt(1_000_000))
        verificationCodes[yard.id] = code
        log("e-mail to ${yard.email}: код подтверждения $code")
    }
}
