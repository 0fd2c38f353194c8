/*
 * Logs a yard in with email and password and, on success, copies the returned account details into
 * the screen states, then loads the cached yard reviews. Both the login and the review load run on
 * the IO dispatcher.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.AuthResponse
import ru.welvirix.app.data.YardReviewDto

suspend fun loadYardInfo(
    app: DonorApp,
    email: String,
    password: String,
    loggedInState: MutableState<Boolean>,
    yardNameState: MutableState<String>,
    yardEmailState: MutableState<String>,
    logoUrlState: MutableState<String?>,
    verifiedState: MutableState<Boolean?>,
    reviewState: MutableState<String?>,
    reviewNoteState: MutableState<String?>,
    reviewsState: MutableState<List<YardReviewDto>>,
) {
    // A null login result returns before any state changes, so loggedInState and the other states
    // stay as they were.
    val auth: AuthResponse = withContext(Dispatchers.IO) { LoginRequest(app, email, password)() } ?: return
    loggedInState.value = true
    // A blank yard name falls back to a fixed default label.
    yardNameState.value = auth.yard.name.ifBlank { "Разборка" }
    yardEmailState.value = auth.yard.email.orEmpty()
    logoUrlState.value = auth.yard.logoUrl
    verifiedState.value = auth.emailVerified
    reviewState.value = auth.review
    reviewNoteState.value = auth.reviewNote
    // Reviews are fetched only after every account field has been set.
    reviewsState.value = withContext(Dispatchers.IO) {
        cachedYardReviews(app)
    }
}
