/*
 * Creates a watch for the current query, reloads all watches on the IO dispatcher, then sets the
 * status to "watches".
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.WatchDto

suspend fun RefreshWatchesAction(
    app: DonorApp,
    queryState: MutableState<String>,
    watchesState: MutableState<List<WatchDto>>,
    statusState: MutableState<String>
) {
    // Its Result is ignored, so a failed create still reloads.
    withContext(Dispatchers.IO) { CreateWatchAction(app, queryState) }
    watchesState.value = withContext(Dispatchers.IO) { FetchWatchesAction(app) }
    statusState.value = "watches"
}
