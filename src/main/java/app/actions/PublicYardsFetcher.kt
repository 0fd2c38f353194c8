/*
 * Fetches public yards for the current search text and region, passing "rating" or an empty string
 * as the sort. It yields an empty list when the call fails.
 */
package app.actions

import androidx.compose.runtime.MutableState
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.YardDto

class PublicYardsFetcher(
    private val app: DonorApp,
    private val region: String,
    private val withRating: Boolean,
    private val queryState: MutableState<String>,
) {
    suspend operator fun invoke(): List<YardDto> = runCatching {
        app.donorApi.publicYards(queryState.value, region, if (withRating) "rating" else "")
    }.getOrElse { emptyList() }
}
