/*
 * Marks or unmarks the yard as a favorite by its id, depending on the flag, and ignores any
 * failure.
 */
package app.actions

import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.YardBrief

suspend fun updateYardFavoriteAction(favorite: Boolean, app: DonorApp, yard: YardBrief) {
    try {
        val api = app.donorApi
        if (favorite) api.favoriteYard(yard.id) else api.dropFavoriteYard(yard.id)
    } catch (_: Throwable) {}
}
