/*
 * Saves the part as a favorite when favorite is true, otherwise drops it; failures are swallowed.
 */
package app.actions

import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDto

suspend fun ToggleFavoriteAction(
    favorite: Boolean,
    app: DonorApp,
    part: PartDto
) {
    runCatching {
        if (favorite) app.donorApi.saveFavorite(part.id) else app.donorApi.dropFavorite(part.id)
    }
}
