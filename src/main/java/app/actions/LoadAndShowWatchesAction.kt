/*
 * Fetches the watch list off the main thread, stores it, then sets the status to "watches"; a
 * failed fetch stores an empty list.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp

suspend fun loadAndShowWatches(
    app: DonorApp,
    watchesState: MutableState<List<ru.welvirix.app.data.CatalogItemDto>>,
    statusState: MutableState<String>
) {
    watchesState.value = withContext(Dispatchers.IO) { loadWatches(app) }
    statusState.value = "watches"
}
