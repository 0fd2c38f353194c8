/*
 * Turns model suggestions for a make and query into SuggestItems, passing only slug and name; API
 * failures propagate.
 */
package app.actions

import ru.welvirix.app.DonorApp
import ru.welvirix.app.ui.SuggestItem

class SuggestModelsTask(private val app: DonorApp) {
    suspend fun run(make: String, query: String): List<SuggestItem> {
        return app.donorApi.suggestModels(make, query).map { SuggestItem(it.slug, it.name) }
    }
}
