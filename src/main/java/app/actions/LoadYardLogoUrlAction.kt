/*
 * Returns the yard logo URL, or null when the request throws.
 */
package app.actions

import ru.welvirix.app.DonorApp

suspend fun loadYardLogoUrl(app: DonorApp): String? = try {
    app.donorApi.me().logoUrl
} catch (_: Throwable) {
    null
}
