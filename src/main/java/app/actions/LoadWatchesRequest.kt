/*
 * Fetches watches and turns any exception into an empty list.
 */
package app.actions

import ru.welvirix.app.DonorApp

suspend fun loadWatchesRequest(app: DonorApp): List<Any> {
    return runCatching { app.donorApi.watches() }.getOrDefault(emptyList())
}
