/*
 * Fetches the public yard list for the current directory query on the IO dispatcher, stores it,
 * and then switches the screen tab to the directory view.
 */
package app.actions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.YardDto

suspend fun loadDirectory(
    app: DonorApp,
    directoryQuery: State<String>,
    items: MutableState<List<YardDto>>,
    tab: MutableState<String>,
) {
    items.value = withContext(Dispatchers.IO) {
        // A failed call becomes an empty list, so the tab still switches even when nothing loads.
        runCatching { app.donorApi.publicYards(directoryQuery.value, "", "rating") }.getOrDefault(emptyList())
    }
    tab.value = "directory"
}
