/*
 * Maps make suggestions to SuggestItem, null hints becoming empty; errors are not caught.
 */
package app.actions

import ru.welvirix.app.DonorApp
import ru.welvirix.app.ui.SuggestItem

suspend fun SuggestMakesAction(app: DonorApp, query: String): List<SuggestItem> {
    return app.donorApi.suggestMakes(query).map {
        SuggestItem(it.slug, it.name, it.hint ?: "")
    }
}
