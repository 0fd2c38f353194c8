package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.HomeStatsDto
import ru.welvirix.app.data.TopYardsDto

/** Загружает топ разборок, затем статистику главного экрана. */
class HomeStatsLoader(
    val searchingState: MutableState<Boolean>,
    val app: DonorApp,
    val regionState: MutableState<String>,
    val topYardsState: MutableState<TopYardsDto?>,
    val statsState: MutableState<HomeStatsDto?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Both loads are skipped while a search runs.
        if (searchingState.value) return
        // Top yards load first and stats only after they finish. Both loads run on the IO
        // dispatcher and read the active region from regionState.
        topYardsState.value = withContext(Dispatchers.IO) { TopYardsCoroutine(app, regionState) }
        statsState.value = withContext(Dispatchers.IO) { HomeStatsCoroutine(app, regionState) }
    }
}
