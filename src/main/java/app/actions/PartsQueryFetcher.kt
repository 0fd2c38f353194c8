/*
 * Builds a URL query string from the parts filters and requests one page of parts from the API,
 * returning null when the call throws.
 */
package app.actions

import androidx.compose.runtime.MutableState
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDto
import ru.welvirix.app.data.PartsPage
import java.net.URLEncoder

class PartsQueryFetcher(
    private val make: String,
    private val model: String,
    private val query: String,
    private val rating: String,
    private val sort: String,
    private val status: String,
    private val cityState: MutableState<String>,
    private val app: DonorApp,
) {
    suspend operator fun invoke(): List<PartDto>? {
        val out = buildList {
            // The city is read at call time.
            if (cityState.value.isNotBlank()) add("city=${URLEncoder.encode(cityState.value, "UTF-8")}")
            if (make.isNotBlank()) add("make=${URLEncoder.encode(make, "UTF-8")}")
            if (model.isNotBlank()) add("model=${URLEncoder.encode(model, "UTF-8")}")
            if (query.isNotBlank()) add("q=${URLEncoder.encode(query, "UTF-8")}")
            // Rating and sort are added without URL encoding, unlike the free-text fields above.
            if (rating.isNotBlank()) add("rating=$rating")
            // A blank sort and "new" both add no sort parameter.
            if (sort.isNotBlank() && sort != "new") add("sort=$sort")
            // Status is sent only when it is "stock" or "reserved"; any other value, including
            // blank, adds no filter.
            if (status == "stock" || status == "reserved") add("status=$status")
        }.joinToString("&")
        // With every filter blank the string is empty and "limit=24" is sent instead; for example,
        // make "Ford" with sort "new" gives just "make=Ford".
        return runCatching<PartsPage> { app.donorApi.parts(out.ifBlank { "limit=24" }) }.getOrNull()?.parts
    }
}
