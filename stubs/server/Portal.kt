// The stub portal's state, rules and JSON views (the app ignores unknown keys, so views may carry more).
package stubs.server

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.*

/** An answer other than 2xx: {"message": message} with this status. */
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
class Day(val open: Boolean, val from: String, val to: String)

@Serializable
class Yard(
    val id: Int, val slug: String, val name: String, var city: String, val address: String, val phone: String,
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
    /** URLs; in seed.json, colours of photos made at start. */
    val photos: MutableList<String> = mutableListOf(),
)

@Serializable
class Buyer(
    val id: Int, val name: String, val phone: String, val email: String, val password: String,
    var citySlug: String = "", var avatarUrl: String? = null,
)

/** owner, here and below: "b:<buyer id>", "d:<X-Buyer-Token>", or for alerts "y:<yard id>". */
@Serializable
class PartRequest(
    val id: Int, val owner: String, val partId: Int?, var yardId: Int?, val buyerName: String, val carBrand: String,
    val desc: String, val phone: String, val region: String = "", var status: String = "NEW",
    val createdAt: String = LocalDateTime.now().withNano(0).toString().replace('T', ' '),
) {
    val number: Int get() = id

    /** Its part's yard, or without a part, each yard of its region ("" is every region). */
    fun reaches(yard: Yard) = if (yardId != null) yardId == yard.id else region == "" || region == yard.city
}

@Serializable
class Deal(val id: Int, val owner: String, val partId: Int, val yardId: Int, var status: String, var stars: Int? = null)

class Watch(val id: Int, val owner: String, val label: String)
class Alert(val owner: String, val text: String, var read: Boolean = false)
class Report(val type: String, val targetId: Int, val reason: String, val from: String?)
class Suggestion(
    val category: String, val text: String, val contact: String, val flag: Boolean, val anonymous: Boolean,
    val screenshot: ByteArray?, val from: String?,
)
/** device: X-Buyer-Token at a yard's login; it gets the yard's alerts. */
class Session(val access: String, val refresh: String, val yard: Boolean, val userId: Int, val device: String?, var expired: Boolean = false)
class Media(val bytes: ByteArray, val type: String)

/** Pairs with null values are left out. */
fun jsonOf(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.filter { it.second != null }.associate { it.first to toJson(it.second) })

fun toJson(value: Any?): JsonElement = when (value) {
    is JsonElement -> value
    is Iterable<*> -> JsonArray(value.map(::toJson))
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    else -> JsonPrimitive(value.toString())
}

val wire = Json { encodeDefaults = true }

/** An entity's JSON, less password and owner, with [extra] keys. */
inline fun <reified T> view(entity: T, vararg extra: Pair<String, Any?>) =
    JsonObject(wire.encodeToJsonElement(entity).jsonObject - listOf("password", "owner") + jsonOf(*extra))

fun norm(text: String) = text.lowercase().replace('ё', 'е').trim()
fun slugOf(text: String) = norm(text).replace(' ', '-')

fun phoneKey(text: String) = text.filter(Char::isDigit).takeLast(10)

/** "8 999 000-11-22" is "+79990001122". */
fun samePhone(login: String, phone: String) = phoneKey(login).length == 10 && phoneKey(login) == phoneKey(phone)

/** "9:05" → 545; null unless a time of day. */
fun minutes(time: String): Int? {
    val (hours, mins) = Regex("""(\d{1,2}):([0-5]\d)""").matchEntire(time)?.destructured ?: return null
    return (hours.toInt() * 60 + mins.toInt()).takeIf { it <= 1440 }
}

fun solidPng(color: String): ByteArray {
    val image = BufferedImage(96, 72, BufferedImage.TYPE_INT_RGB)
    image.setRGB(0, 0, 96, 72, IntArray(96 * 72) { color.drop(1).toInt(16) }, 0, 96)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** Decoded from seed.json. */
@Serializable
class Portal(
    val cities: List<City>, val categories: Map<String, String>, val makes: List<Make>, val yards: MutableList<Yard>,
    val parts: MutableList<Part>, val buyers: MutableList<Buyer>, val requests: MutableList<PartRequest>,
    val deals: MutableList<Deal>,
) {
    // Runtime state (@Transient where the type isn't serializable).
    @Transient val watches = mutableListOf<Watch>()
    val favoriteParts = HashMap<String, MutableSet<Int>>()
    val favoriteYards = HashMap<String, MutableSet<Int>>()
    @Transient val alerts = mutableListOf<Alert>()
    @Transient val media = HashMap<String, Media>()
    val pushRegistrations = LinkedHashMap<String, String>()
    @Transient val reports = mutableListOf<Report>()
    @Transient val suggestions = mutableListOf<Suggestion>()
    val verificationCodes = HashMap<Int, String>()
    @Transient val sessions = mutableListOf<Session>()
    private var lastId = 1000

    init {
        parts.forEach { part -> part.photos.replaceAll { color -> storeMedia("photos", solidPng(color)) } }
    }

    fun nextId() = ++lastId
    fun yard(id: Int) = yards.first { it.id == id }
    fun part(id: Int?) = parts.find { it.id == id }

    fun live(bearer: String?, yard: Boolean) = sessions.firstOrNull { it.access == bearer && it.yard == yard && !it.expired }

    private fun auth(yard: Boolean, userId: Int, key: String, account: JsonObject, device: String? = null): JsonObject {
        val session = Session("a-${UUID.randomUUID()}", "r-${UUID.randomUUID()}", yard, userId, device)
        sessions += session
        return jsonOf("accessToken" to session.access, "refreshToken" to session.refresh, key to account)
    }

    fun buyerAuth(buyer: Buyer) = auth(false, buyer.id, "buyer", view(buyer))

    /** AuthResponse reads review keys at the top. */
    fun yardAuth(yard: Yard, device: String?) = JsonObject(yardJson(yard) + auth(true, yard.id, "yard", yardJson(yard), device))

    /** A refresh token is good once. */
    fun refresh(token: String, yard: Boolean): JsonObject {
        val old = sessions.firstOrNull { it.refresh == token && it.yard == yard } ?: reject(401, "Сессия истекла")
        sessions -= old
        return if (yard) yardAuth(yard(old.userId), old.device) else buyerAuth(buyers.first { it.id == old.userId })
    }

    fun approved(yard: Yard) = yard.review == "APPROVED"
    fun isPublic(part: Part) = part.status in setOf(STOCK, RESERVED, SOLD) && approved(yard(part.yardId))
    fun publicPart(id: Int) = part(id)?.takeIf(::isPublic) ?: reject(404, "Нет запчасти")

    /** A yard as YardBrief, YardPublicDto, YardListDto, TopYardDto and MeDto. */
    fun yardJson(yard: Yard, vararg extra: Pair<String, Any?>): JsonObject {
        val days = "Пн Вт Ср Чт Пт Сб Вс".split(' ')
        val open = yard.hours.withIndex().filter { it.value.open }
        return view(
            yard, "city" to cities.firstOrNull { it.slug == yard.city }?.name,
            "hours" to open.joinToString(", ") { "${days[it.index]} ${it.value.from}–${it.value.to}" },
            "hasSchedule" to open.isNotEmpty(), "reviewNote" to if (approved(yard)) "" else "На проверке", *extra,
        )
    }

    fun partJson(part: Part): JsonObject {
        val yard = yardJson(yard(part.yardId))
        val photos = part.photos.map { jsonOf("placeholder" to false, "url" to it) }
        return view(part, "categoryLabel" to categories[part.categoryCode], "cityName" to yard["city"], "yard" to yard, "photos" to photos)
    }

    /** Approved yards of a city (regions are city slugs); all for "". */
    fun yardsIn(city: String) = yards.filter { approved(it) && (city.isEmpty() || it.city == city) }

    /** Public parts by status (stock, reserved by default), make, model, q, city, rating; newest first. */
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
                (yard(part.yardId).average ?: 0.0) >= minRating
        }.sortedByDescending { it.id }
        return when (query["sort"]) {
            "price" -> found.sortedBy { it.price }
            "rating" -> found.sortedByDescending { yard(it.yardId).average ?: 0.0 }
            else -> found
        }
    }

    fun storeMedia(kind: String, bytes: ByteArray): String {
        val type = if (bytes.size > 3 && String(bytes, 1, 3) == "PNG") "png" else "jpeg"
        val url = "/media/$kind/${nextId()}.$type"
        media[url] = Media(bytes, "image/$type")
        return url
    }

    /** "Mails" a code: prints it on standard error, for the start command's user (tests: StubServer.verificationCode). */
    fun sendCode(yard: Yard) {
        val code = "%06d".format(Random.nextInt(1_000_000))
        verificationCodes[yard.id] = code
        System.err.println("mail to ${yard.email}: code $code")
    }
}
