/*
 * Returns the buyer's avatar URL, or null when the request throws.
 */
package app.actions

import ru.welvirix.app.DonorApp

suspend fun loadBuyerAvatarUrl(app: DonorApp): String? = try {
    app.donorApi.buyerMe().avatarUrl
} catch (_: Throwable) {
    null
}
