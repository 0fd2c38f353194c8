/*
 * Returns the watch catalog, or an empty list if the request throws.
 */
package app.actions

import ru.welvirix.app.DonorApp

suspend fun loadWatches(app: DonorApp) = try {
    app.donorApi.watches()
} catch (_: Throwable) {
    emptyList()
}
