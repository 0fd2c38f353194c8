/*
 * Requests one yard page by slug and a prebuilt query string, returning null if the call throws.
 */
package app.actions

import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.YardPageDto

class YardPageFetcher(
    private val app: DonorApp,
    private val slug: String,
    private val query: String,
) {
    suspend fun fetch(): YardPageDto? = runCatching { app.donorApi.yard(slug, query) }.getOrNull()
}
