/*
 * Loads a filtered parts list into Compose state: load runs PartsQueryFetcher on the IO
 * dispatcher, then writes the outcome back on the caller's context.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDto

class PartsLoader(
    private val make: String,
    private val model: String,
    private val query: String,
    private val rating: String,
    private val sort: String,
    private val status: String,
    private val cityState: MutableState<String>,
    private val app: DonorApp,
    private val emptyState: MutableState<Boolean>,
    private val partsState: MutableState<List<PartDto>>,
) {
    suspend fun load() {
        val parts = withContext(Dispatchers.IO) { PartsQueryFetcher(make, model, query, rating, sort, status, cityState, app)() }
        // Null means the request failed, so the empty flag is raised and the previous list is
        // kept; success clears the flag and replaces the list.
        if (parts == null) {
            emptyState.value = true
        } else {
            emptyState.value = false
            partsState.value = parts
        }
    }
}
