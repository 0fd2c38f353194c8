/*
 * Runs ToggleFavoriteAction on the IO dispatcher; since that action swallows failures, the caller
 * learns nothing of them.
 */
package app.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDto

suspend fun ToggleFavoriteLaunch(
    favorite: Boolean,
    app: DonorApp,
    part: PartDto
) {
    withContext(Dispatchers.IO) {
        ToggleFavoriteAction(favorite, app, part)
    }
}
