/*
 * Reloads the open yard page with new query, make, model, status, sort and page values. It
 * forwards these values, along with the stored states, to openYardPage.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartSearchHit
import ru.welvirix.app.data.YardSearchHit

internal class SearchWithStatusHandler(
    private val app: DonorApp,
    private val queryState: MutableState<String?>,
    private val makeState: MutableState<String>,
    private val modelState: MutableState<String>,
    private val statusState: MutableState<Int>,
    private val sortState: MutableState<String?>,
    private val pageState: MutableState<Int>,
    private val feedState: MutableState<List<PartSearchHit>>,
    private val yardsState: MutableState<List<YardSearchHit>>,
    private val scope: CoroutineScope,
) : (String, String, String, String, String, Int) -> Unit {
    /**
     * Status arrives as a String while statusState holds an Int; the string is passed to
     * openYardPage unchanged.
     */
    override fun invoke(q: String, make: String, model: String, status: String, sort: String, page: Int) {
        // The slug is read from queryState. A null value means no yard is open, so the call
        // returns without touching any state.
        val slug = queryState.value ?: return
        // queryState is passed both as a state and, through slug, as its current value. The named
        // arguments after app must stay aligned with the openYardPage parameters.
        openYardPage(
            scope,
            queryState,
            makeState,
            modelState,
            statusState,
            sortState,
            pageState,
            feedState,
            app,
            yardsState,
            slug = slug,
            query = q,
            make = make,
            model = model,
            status = status,
            sort = sort,
            page = page,
        )
    }
}
