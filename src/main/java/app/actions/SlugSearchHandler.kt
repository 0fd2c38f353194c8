/*
 * Opens a yard page for the given slug with empty query, make, model and status, sort "new" and
 * page 1. Both kind branches make the same call, so kind does not change the outcome.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartSearchHit
import ru.welvirix.app.data.YardSearchHit

/**
 * The states are stored untyped and cast on use. Each must hold the type its position in
 * openYardPage expects, or a ClassCastException appears later where the value is read.
 */
internal class SlugSearchHandler(
    private val scope: CoroutineScope,
    private val yardsState: MutableState<Any?>,
    private val makesState: MutableState<Any?>,
    private val modelsState: MutableState<Any?>,
    private val statesState: MutableState<Any?>,
    private val pageState: MutableState<Any?>,
    private val feedState: MutableState<Any?>,
    private val filterState: MutableState<Any?>,
    private val app: DonorApp,
    private val sortState: MutableState<Any?>,
    private val kind: Int = 0,
) : (String) -> Unit {
    /**
     * The suppression covers the generic casts below, which at runtime check only that each field
     * is a MutableState.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(slug: String) {
        // By the argument order SearchWithStatusHandler uses, yardsState fills the query slot and
        // pageState the sort slot. feedState fills the page slot, filterState the feed list and
        // sortState the yard list.
        when (kind) {
            // No argument is named, so the trailing values must follow openYardPage's order: slug,
            // query, make, model, status, sort, page.
            0 -> openYardPage(
                scope,
                yardsState as MutableState<String?>,
                makesState as MutableState<String>,
                modelsState as MutableState<String>,
                statesState as MutableState<Int>,
                pageState as MutableState<String?>,
                feedState as MutableState<Int>,
                filterState as MutableState<List<PartSearchHit>>,
                app,
                sortState as MutableState<List<YardSearchHit>>,
                slug,
                "",
                "",
                "",
                "",
                "new",
                1,
            )
            else -> openYardPage(
                scope,
                yardsState as MutableState<String?>,
                makesState as MutableState<String>,
                modelsState as MutableState<String>,
                statesState as MutableState<Int>,
                pageState as MutableState<String?>,
                feedState as MutableState<Int>,
                filterState as MutableState<List<PartSearchHit>>,
                app,
                sortState as MutableState<List<YardSearchHit>>,
                slug,
                "",
                "",
                "",
                "",
                "new",
                1,
            )
        }
    }
}
