/*
 * Runs the yard search on the IO dispatcher, stores the list, then sets the directory state to
 * "directory".
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PublicYardDto

suspend fun LoadDirectoryAction(
    app: DonorApp,
    queryState: MutableState<String>,
    regionState: MutableState<String>,
    ratingState: MutableState<Boolean>,
    yardsState: MutableState<List<PublicYardDto>>,
    directoryState: MutableState<String>
) {
    yardsState.value = withContext(Dispatchers.IO) {
        SearchYardsAction(app, queryState, regionState, ratingState)
    }
    // Reached even when the search failed, since SearchYardsAction then returns an empty list.
    directoryState.value = "directory"
}
