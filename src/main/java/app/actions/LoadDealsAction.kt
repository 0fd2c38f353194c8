/*
 * Returns the buyer's deals, or an empty list if the request throws.
 */
package app.actions

import ru.welvirix.app.DonorApp

suspend fun loadDeals(app: DonorApp) = try {
    app.donorApi.buyerDeals()
} catch (_: Throwable) {
    emptyList()
}
