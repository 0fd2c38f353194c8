/*
 * Refreshes a yard list held in Compose state by running PublicYardsFetcher on the IO dispatcher.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.YardDto

class YardListLoader(
    private val app: DonorApp,
    private val region: String,
    private val withRating: Boolean,
    private val queryState: MutableState<String>,
    private val resultState: MutableState<List<YardDto>>,
) {
    suspend fun load() {
        // A failed request still overwrites the list with an empty one, because the fetcher turns
        // errors into an empty list.
        resultState.value = withContext(Dispatchers.IO) { PublicYardsFetcher(app, region, withRating, queryState)() }
    }
}
