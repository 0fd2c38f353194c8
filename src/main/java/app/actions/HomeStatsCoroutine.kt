/*
 * Loads home stats for the region now held in activeRegion and returns null if the call throws.
 */
package app.actions

import androidx.compose.runtime.MutableState
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.HomeStatsDto

suspend fun HomeStatsCoroutine(app: DonorApp, activeRegion: MutableState<String>): HomeStatsDto? =
    runCatching {
        app.donorApi.homeStats(activeRegion.value)
    }.getOrNull()
