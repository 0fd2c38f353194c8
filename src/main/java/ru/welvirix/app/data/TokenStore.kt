/*
 * Keeps tokens and small on-device settings in one SharedPreferences file that is opened lazily.
 * It is encrypted when possible and otherwise a plain private file. Two sessions (access/refresh
 * and buyer access/refresh) live under separate keys, alongside a buyer id that is generated once
 * and then reused, per-role tour flags, and favorites. Favorites are stored as one serialized
 * FavoriteBook string that is decoded on every read and rewritten whole after each toggle. Every
 * write goes through Editor.apply(), so changes reach memory at once and disk asynchronously.
 */
package ru.welvirix.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

class TokenStore(private val context: Context) {

    /**
     * Nothing, not even the key, is built at construction; the first getter or setter opens the
     * file, and Kotlin's default lazy is synchronized.
     */
    private val prefs: SharedPreferences by lazy { openSecrets() }

    /**
     * Any Throwable from building the key or the file switches to a separate plain file, so values
     * saved in one file are not seen through the other.
     */
    private fun openSecrets(): SharedPreferences = try {
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            context,
            "donor_tokens",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (_: Throwable) {
        // Fall back to plain preferences if encrypted storage can't be opened.
        context.getSharedPreferences("donor_tokens_fallback", Context.MODE_PRIVATE)
    }

    fun accessToken(): String? = prefs.getString(ACCESS, null)
    fun refreshToken(): String? = prefs.getString(REFRESH, null)

    /**
     * The first call generates a random UUID and stores it, and later calls return that stored
     * value.
     */
    fun buyerToken(): String {
        var token = prefs.getString(BUYER, null)
        if (token == null) {
            token = UUID.randomUUID().toString()
            prefs.edit().putString(BUYER, token).apply()
        }
        return token
    }

    fun buyerAccess(): String? = prefs.getString(BUYER_ACCESS, null)
    fun buyerRefresh(): String? = prefs.getString(BUYER_REFRESH, null)

    fun saveBuyerSession(accessToken: String, refresh: String?) {
        // A null refresh removes the old buyer refresh token so it cannot outlive the access token
        // it came with.
        prefs.edit().putString(BUYER_ACCESS, accessToken).apply {
            if (refresh != null) putString(BUYER_REFRESH, refresh) else remove(BUYER_REFRESH)
        }.apply()
    }

    fun clearBuyerSession() {
        prefs.edit().remove(BUYER_ACCESS).remove(BUYER_REFRESH).apply()
    }

    /**
     * A missing key, or a null read, becomes an empty string before it reaches FavoriteBook.
     */
    private fun favorites(): FavoriteBook = FavoriteBook(prefs.getString(FAVORITES, "") ?: "")
    private fun saveFavorites(book: FavoriteBook) = prefs.edit().putString(FAVORITES, book.serialize()).apply()

    fun saveSession(accessToken: String, refresh: String?) {
        prefs.edit().putString(ACCESS, accessToken).apply {
            if (refresh != null) putString(REFRESH, refresh) else remove(REFRESH)
        }.apply()
    }

    fun clearSession() {
        prefs.edit().remove(ACCESS).remove(REFRESH).apply()
    }

    // --- Guided tour ---

    fun tourSeen(seller: Boolean): Boolean = prefs.getBoolean(if (seller) TOUR_YARD else TOUR_BUYER, false)

    /**
     * Unsetting removes the key instead of storing false, and tourSeen defaults to false, so both
     * cases read back the same.
     */
    fun setTourSeen(seller: Boolean, seen: Boolean) {
        val key = if (seller) TOUR_YARD else TOUR_BUYER
        prefs.edit().apply { if (seen) putBoolean(key, true) else remove(key) }.apply()
    }

    // --- Favorites (on-device, parts + yards) ---

    fun favoritePartIds(): Set<Int> = favorites().partIds()
    /**
     * Each getter decodes a fresh FavoriteBook from the stored string, so it reflects the last
     * saved toggle.
     */
    fun favoritePartLines(): List<String> = favorites().partLines()
    fun hasFavoritePart(id: Int): Boolean = favorites().hasPart(id)
    fun favoriteYardIds(): Set<Int> = favorites().yardIds()
    fun favoriteYardLines(): List<String> = favorites().yardLines()
    fun hasFavoriteYard(id: Int): Boolean = favorites().hasYard(id)

    /** Toggles a part favorite with its [title] and saves; returns the toggle result. */
    fun toggleFavoritePart(id: Int, title: String): Boolean =
        favorites().let { val result = it.togglePart(id, title); saveFavorites(it); result }

    /** Toggles a yard favorite with its [title] and saves; returns the toggle result. */
    fun toggleFavoriteYard(id: Int, title: String): Boolean =
        favorites().let { val result = it.toggleYard(id, title); saveFavorites(it); result }

    /**
     * These strings are the stored key names, so renaming one leaves values already saved under
     * the old name unread.
     */
    private companion object {
        const val ACCESS = "access"
        const val REFRESH = "refresh"
        const val BUYER = "buyer"
        const val BUYER_ACCESS = "buyer_access"
        const val BUYER_REFRESH = "buyer_refresh"
        const val FAVORITES = "favs"
        const val TOUR_BUYER = "tour_buyer"
        const val TOUR_YARD = "tour_yard"
    }
}
