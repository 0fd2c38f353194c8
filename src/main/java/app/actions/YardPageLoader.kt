/*
 * Builds the query string for one yard's listing page from its filters and page number. It then
 * fetches that page on the IO dispatcher and stores the result in Compose state.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.YardPageDto
import java.net.URLEncoder

class YardPageLoader(
    private val make: String,
    private val model: String,
    private val query: String,
    private val status: String,
    private val sort: String,
    private val page: Int,
    private val app: DonorApp,
    private val slug: String,
    private val resultState: MutableState<YardPageDto?>,
) {
    suspend fun load() {
        val out = buildList {
            if (make.isNotBlank()) add("make=${URLEncoder.encode(make, "UTF-8")}")
            if (model.isNotBlank()) add("model=${URLEncoder.encode(model, "UTF-8")}")
            if (query.isNotBlank()) add("q=${URLEncoder.encode(query, "UTF-8")}")
            // Any non-blank status is sent as given, without encoding.
            if (status.isNotBlank()) add("status=$status")
            if (sort.isNotBlank() && sort != "new") add("sort=$sort")
            // Page 1 is the default, so page numbers of 1 or less are omitted; page 3 with sort
            // "new" and no other filters yields just "page=3".
            if (page > 1) add("page=$page")
        }.joinToString("&")
        // A failed fetch stores null and replaces any page shown before.
        resultState.value = withContext(Dispatchers.IO) {
            YardPageFetcher(app, slug, out).fetch()
        }
    }
}
