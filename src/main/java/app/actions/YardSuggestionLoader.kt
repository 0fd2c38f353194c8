/*
 * Loads yard suggestions for a region through YardDirectoryFetcher on the IO dispatcher and writes
 * the list into the given state holder.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.YardDto

class YardSuggestionLoader(
    private val app: DonorApp,
    private val region: String,
    private val result: MutableState<List<YardDto>>,
) {
    suspend fun load() {
        result.value = withContext(Dispatchers.IO) { YardDirectoryFetcher(app, region).invoke() }
    }
}
