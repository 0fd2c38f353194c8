/*
 * Fetches buyer deals and returns an empty list if the call throws.
 */
package app.actions

import ru.welvirix.app.DonorApp

suspend fun loadBuyerDealsRequest(app: DonorApp): List<Any> {
        return runCatching { app.donorApi.buyerDeals() }.getOrDefault(emptyList())
    }
