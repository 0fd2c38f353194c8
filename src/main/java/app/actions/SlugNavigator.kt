package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.welvirix.app.DonorApp

class SlugNavigator(
    app: DonorApp,
    slugError: MutableState<Any?>,
    slugState: MutableState<Any?>,
    nameState: MutableState<Any?>,
    infoState: MutableState<Any?>,
    totalState: MutableState<Any?>,
    errorState: MutableState<Any?>,
    pagesState: MutableState<Any?>,
    partsState: MutableState<Any?>,
    makesState: MutableState<Any?>,
    scope: CoroutineScope,
) : (String) -> Unit {
    val app = app
    val slugError = slugError
    val slugState = slugState
    val nameState = nameState
    val infoState = infoState
    val totalState = totalState
    val errorState = errorState
    val pagesState = pagesState
    val partsState = partsState
    val makesState = makesState
    val scope = scope

    override fun invoke(slug: String) {
        slugError.value = null
        // Any earlier slug error is cleared first. Then the page opens afresh with this slug and
        // empty text fields. "new" and 1 are passed to openYardPage as they are.
        openYardPage(
            scope, slugState, nameState, infoState, totalState, errorState, pagesState, partsState, app,
            makesState, slug, "", "", "", "", "new", 1
        )
    }
}
