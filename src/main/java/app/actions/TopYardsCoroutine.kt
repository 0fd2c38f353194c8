/*
 * Loads the top yards for the region now held in activeRegion and returns null if the call throws.
 */
package app.actions

import androidx.compose.runtime.MutableState
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.TopYardsDto

suspend fun TopYardsCoroutine(app: DonorApp, activeRegion: MutableState<String>): TopYardsDto? =
    runCatching {
        app.donorApi.topYards(activeRegion.value)
    }.getOrNull()
