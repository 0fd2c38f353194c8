/*
 * Moves a favorite change off the caller's thread: toggle runs FavoriteUpdater on the IO
 * dispatcher and returns once the request has finished.
 */
package app.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDto

class FavoriteToggle(
    private val favorite: Boolean,
    private val app: DonorApp,
    private val part: PartDto,
) {
    suspend fun toggle() = withContext(Dispatchers.IO) { FavoriteUpdater(favorite, app, part).update() }
}
