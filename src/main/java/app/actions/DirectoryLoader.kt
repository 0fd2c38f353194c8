/*
 * Fetches the public yard list for the current query on the IO dispatcher, sorted by "rating",
 * then publishes it and switches to the "directory" screen; a failed call yields an empty list, so
 * the screen still opens.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.YardDto

// Загружает каталог разборок по запросу с сортировкой по рейтингу;
// при ошибке показывает пустой список.
class DirectoryLoader(
    private val app: DonorApp,
    private val query: MutableState<String>,
    private val result: MutableState<List<YardDto>>,
    private val screen: MutableState<String>,
) {
    suspend operator fun invoke() {
        val list = withContext(Dispatchers.IO) {
            try {
                app.donorApi.publicYards(query.value, "",
                    "rating")
            } catch (_: Throwable) {
                emptyList()
            }
        }
        // Assigned after withContext returns, so state is written back on the caller's dispatcher,
        // not the IO one.
        result.value = list
        screen.value = "directory"
    }
}
