/*
 * Holds small callable handlers for screen events: a search field handler, two favourite toggles
 * and a suggestion selection adapter. Each updates local state at once and launches any network
 * step in the given coroutine scope, so the calling UI code never suspends.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDto
import ru.welvirix.app.ui.SuggestItem
import ru.welvirix.app.ui.onYardSuggestionSelected

class ScreenEventHandler(
    private val app: DonorApp,
    private val searchQuery: MutableState<String>,
    private val resultsState: MutableState<List<PartDto>>,
    private val scope: CoroutineScope,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // The query is stored before the search launches, so the field shows the new text while
        // results are pending. Each new value launches its own search.
        searchQuery.value = value
        scope.launch { searchQueryRequest(app, value, resultsState) }
    }
}

class FavoritePartToggleHandler(
    private val app: DonorApp,
    private val favoriteIds: MutableState<Set<Int>>,
    private val message: MutableState<String?>,
    private val scope: CoroutineScope,
) : (PartDto) -> Unit {
    override fun invoke(part: PartDto) {
        // The local store is toggled first and the id set is read back, so the favourite icon
        // updates without waiting for the remote call. The value added is true when the part
        // became a favourite.
        val added = app.tokenStore.toggleFavoritePart(part.id, part.title)
        favoriteIds.value = app.tokenStore.favoritePartIds()
        message.value = if (added) "Добавлено в избранное" else "Убрано"
        // The remote sync receives the same added flag, so it mirrors the local change.
        scope.launch { ToggleFavoriteLaunch(added, app, part) }
    }
}

class SecondaryFavoritePartToggleHandler(
    private val app: DonorApp,
    private val favoriteIds: MutableState<Set<Int>>,
    private val message: MutableState<String?>,
    private val scope: CoroutineScope,
) : (PartDto) -> Unit {
    /**
     * Same flow as FavoritePartToggleHandler, but the remote sync goes through
     * FavoriteToggle.
     */
    override fun invoke(part: PartDto) {
        val added = app.tokenStore.toggleFavoritePart(part.id, part.title)
        favoriteIds.value = app.tokenStore.favoritePartIds()
        message.value = if (added) "Добавлено в избранное" else "Убрано"
        scope.launch { FavoriteToggle(added, app, part).toggle() }
    }
}

class SuggestionSelectHandler(
    private val onSelected: Function<Unit>,
    private val firstValue: String,
    private val secondValue: String,
    private val thirdValue: String,
) : (SuggestItem) -> Unit {
    /**
     * Passes the three stored values and the chosen item unchanged to onYardSuggestionSelected.
     */
    override fun invoke(item: SuggestItem) =
        onYardSuggestionSelected(onSelected, firstValue, secondValue, thirdValue, item)
}
