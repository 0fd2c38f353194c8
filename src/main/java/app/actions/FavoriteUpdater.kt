/*
 * Sends one part's favorite flag to the API, saving the part when the flag is true and dropping it
 * when false.
 */
package app.actions

import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDto

class FavoriteUpdater(
    private val favorite: Boolean,
    private val app: DonorApp,
    private val part: PartDto,
) {
    suspend fun update() {
        // Failures are swallowed, so the caller cannot tell whether the server accepted the
        // change.
        runCatching { if (favorite) app.donorApi.saveFavorite(part.id) else app.donorApi.dropFavorite(part.id) }
    }
}
