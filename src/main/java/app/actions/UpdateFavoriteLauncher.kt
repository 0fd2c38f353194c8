/*
 * Runs updateFavoriteAction on the IO dispatcher and returns once the favorite call finishes or
 * fails.
 */
package app.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDto

suspend fun updateFavoriteLauncher(favorite: Boolean, app: DonorApp, part: PartDto) = withContext(Dispatchers.IO) {
    updateFavoriteAction(favorite, app, part)
}
