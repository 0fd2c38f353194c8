package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.FeedFilter
import ru.welvirix.app.data.MakeDto
import ru.welvirix.app.data.PartSearchHit
import ru.welvirix.app.data.YardSearchHit

internal class SearchSubmitHandler(
    private val scope: CoroutineScope,
    private val feedItems: MutableState<List<PartSearchHit>>,
    private val feedPage: MutableState<Int>,
    private val feedLoading: MutableState<Boolean>,
    private val feedError: MutableState<String?>,
    private val yardsState: MutableState<List<YardSearchHit>>,
    private val makesState: MutableState<List<MakeDto>>,
    private val modelsState: MutableState<String>,
    private val app: DonorApp,
    private val filterState: MutableState<FeedFilter>,
    private val sortState: MutableState<String>,
    private val navigation: MutableState<String>,
) : (String, String, String, String, String) -> Unit {
    /**
     * Arguments are forwarded by position, so q, make, model, rating and sort must stay in
     * searchCatalog's parameter order.
     */
    override fun invoke(q: String, make: String, model: String, rating: String, sort: String) {
        searchCatalog(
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
            q,
            make,
            model,
            rating,
            sort,
            "",
        )
        // The screen switches to the feed as soon as searchCatalog returns, whatever the outcome
        // of the search.
        navigation.value = "feed"
    }
}
