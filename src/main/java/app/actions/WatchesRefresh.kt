/*
 * Runs createWatchResultRequest then reloadWatchesRequest on the IO dispatcher, stores the
 * reloaded watches, and sets the status to "watches".
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.WatchDto

suspend fun WatchesRefresh(
    app: DonorApp,
    queryState: MutableState<String>,
    watchesState: MutableState<List<WatchDto>>,
    statusState: MutableState<String>
) {
    withContext(Dispatchers.IO) { createWatchResultRequest(app, queryState) }
    watchesState.value = withContext(Dispatchers.IO) { reloadWatchesRequest(app) }
    // Set only after both calls return, back on the caller's context.
    statusState.value = "watches"
}
