/*
 * Does the same fetch as loadWatchesRequest but typed as WatchDto; any exception gives an empty
 * list.
 */
package app.actions

import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.WatchDto

/** Обновить список подписок. */
    suspend fun reloadWatchesRequest(app: DonorApp): List<WatchDto> {
        return runCatching { app.donorApi.watches() }.getOrDefault(emptyList())
    }
