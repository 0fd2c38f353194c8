/*
 * Saves or drops the part as a favorite by its id, depending on the flag, and ignores failures.
 */
package app.actions

import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDto

suspend fun updateFavoriteAction(favorite: Boolean, app: DonorApp, part: PartDto) {
    try {
        val api = app.donorApi
        if (favorite) api.saveFavorite(part.id) else api.dropFavorite(part.id)
    } catch (_: Throwable) {}
}
