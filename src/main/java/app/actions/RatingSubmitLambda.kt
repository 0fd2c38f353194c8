/*
 * Function value for the yard list filter. Each call stores the region and the rating flag in
 * their states. It then loads the yard list in the background through YardListLoader, which
 * receives the query and yards states.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.YardDto

class RatingSubmitLambda(
    app: DonorApp,
    regionState: MutableState<Any?>,
    ratingState: MutableState<Any?>,
    queryState: MutableState<Any?>,
    yardsState: MutableState<Any?>,
    scope: CoroutineScope,
) : (String, Boolean) -> Unit {
    val app = app
    val regionState = regionState
    val ratingState = ratingState
    val queryState = queryState
    val yardsState = yardsState
    val scope = scope

    override fun invoke(region: String, withRating: Boolean) {
        // Both inputs are stored in state before YardListLoader is launched on scope, so
        // they are set when it starts.
        regionState.value = region
        ratingState.value = withRating
        @Suppress("UNCHECKED_CAST")
        scope.launch {
            // region and withRating come from the parameters and are not read again from state.
            // The loader therefore uses this call's values even if the states change before it
            // runs.
            YardListLoader(app, region, withRating, queryState as MutableState<String>, yardsState as MutableState<List<YardDto>>).load()
        }
    }
}
