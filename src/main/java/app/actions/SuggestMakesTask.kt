/*
 * Turns make suggestions for a query into SuggestItems, with a null hint becoming empty; API
 * failures propagate.
 */
package app.actions

import ru.welvirix.app.DonorApp
import ru.welvirix.app.ui.SuggestItem

class SuggestMakesTask(private val app: DonorApp) {
    suspend fun run(query: String): List<SuggestItem> {
        return app.donorApi.suggestMakes(query).map { SuggestItem(it.slug, it.name, it.hint.orEmpty()) }
    }
}
