/*
 * Toggles a favorite in tokenStore for the selected part when kind is 0, or for its yard when kind
 * is anything else. The id set and the message update synchronously from the local toggle. The
 * matching update function then runs in a coroutine with the new active flag.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDto

internal class FavoriteToggleAction(
    private val app: DonorApp,
    private val scope: CoroutineScope,
    private val partState: MutableState<PartDto?>,
    private val favoriteIdsState: MutableState<Set<Int>>,
    private val messageState: MutableState<String>,
    private val kind: Int = 0,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                // A selected part is required; if partState is null, this throws
                // NullPointerException before any state changes.
                val part = partState.value!!
                val active = app.tokenStore.toggleFavoritePart(part.id, part.title)
                favoriteIdsState.value = app.tokenStore.favoritePartIds()
                messageState.value = if (active) "Добавлено в избранное" else "Убрано"
                scope.launch { updateFavoriteLauncher(active, app, part) }
            }
            else -> {
                val part = partState.value!!
                val yard = part.yard
                val active = app.tokenStore.toggleFavoriteYard(yard.id, yard.name)
                favoriteIdsState.value = app.tokenStore.favoriteYardIds()
                messageState.value = if (active) "Добавлено в избранное" else "Убрано"
                // Unlike the part branch, the yard update is wrapped in the IO dispatcher here.
                scope.launch { withContext(Dispatchers.IO) { updateYardFavoriteAction(active, app, yard) } }
            }
        }
    }
}
