/*
 * Turns the API's make suggestions into SuggestItems, with an empty hint where none is given.
 * Errors propagate to the caller.
 */
package app.actions

import ru.welvirix.app.DonorApp
import ru.welvirix.app.ui.SuggestItem

suspend fun makeSuggestions(app: DonorApp, input: String): List<SuggestItem> =
    app.donorApi.suggestMakes(input).map { SuggestItem(it.slug, it.name, it.hint ?: "") }
