/*
 * Re-runs the catalog search with a new rating and sort by forwarding all stored feed, filter and
 * sort states to searchCatalogWithDefaults. The scope is passed on and not used here, so invoke
 * runs the call on the caller's thread.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.FeedFilter
import ru.welvirix.app.data.MakeDto
import ru.welvirix.app.data.PartSearchHit
import ru.welvirix.app.data.YardSearchHit

internal class RatingSortHandler(
    private val app: DonorApp,
    private val feedItems: MutableState<List<PartSearchHit>>,
    private val feedPage: MutableState<Int>,
    private val feedLoading: MutableState<Boolean>,
    private val feedError: MutableState<String?>,
    private val yardsState: MutableState<List<YardSearchHit>>,
    private val makesState: MutableState<List<MakeDto>>,
    private val modelsState: MutableState<String>,
    private val filterState: MutableState<FeedFilter>,
    private val sortState: MutableState<String>,
    private val scope: CoroutineScope,
) : (String, String) -> Unit {
    override fun invoke(rating: String, sort: String) {
        // Unlike SearchSubmitHandler, this passes no query, make or model and does not change the
        // navigation state.
        searchCatalogWithDefaults(
            scope,
            feedItems,
            feedPage,
            feedLoading,
            feedError,
            yardsState,
            makesState,
            modelsState,
            app,
            filterState,
            sortState,
            rating,
            sort,
        )
    }
}
