/*
 * Queries public yards from donorApi using the query, region and rating toggle states, returning
 * an empty list on any failure.
 */
package app.actions

import androidx.compose.runtime.MutableState
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PublicYardDto

suspend fun SearchYardsAction(
    app: DonorApp,
    queryState: MutableState<String>,
    regionState: MutableState<String>,
    ratingState: MutableState<Boolean>
): List<PublicYardDto> {
    return runCatching {
        val query = queryState.value
        val region = regionState.value
        // True sends "rating"; false sends an empty sort value.
        val ratingSort = if (ratingState.value) "rating" else ""
        app.donorApi.publicYards(query, region, ratingSort)
    }.getOrDefault(emptyList())
}
