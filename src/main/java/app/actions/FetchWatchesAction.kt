/*
 * Loads watches from donorApi; any failure yields an empty list.
 */
package app.actions

import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.WatchDto

suspend fun FetchWatchesAction(app: DonorApp): List<WatchDto> {
    return runCatching {
        app.donorApi.watches()
    }.getOrDefault(emptyList())
}
