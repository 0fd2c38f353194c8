/*
 * Turns a login and password into a function value for the yard login form. Each call starts
 * loadYardInfo on the given scope with the eight yard states. The login outcome therefore shows up
 * later in those states and not in the return value.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.YardReviewDto

/**
 * All states arrive as MutableState<Any?> and invoke casts each one without checks. For example,
 * yardLogoUrl becomes MutableState<String?> and yardReviews becomes
 * MutableState<List<YardReviewDto>>. Callers must pass states that really hold those types.
 */
class LoginSubmitLambda(
    app: DonorApp,
    isYardLoggedIn: MutableState<Any?>,
    yardName: MutableState<Any?>,
    yardEmail: MutableState<Any?>,
    yardLogoUrl: MutableState<Any?>,
    yardEmailVerified: MutableState<Any?>,
    yardReview: MutableState<Any?>,
    yardReviewNote: MutableState<Any?>,
    yardReviews: MutableState<Any?>,
    scope: CoroutineScope,
) : (String, String) -> Any? {
    val app = app
    val isYardLoggedIn = isYardLoggedIn
    val yardName = yardName
    val yardEmail = yardEmail
    val yardLogoUrl = yardLogoUrl
    val yardEmailVerified = yardEmailVerified
    val yardReview = yardReview
    val yardReviewNote = yardReviewNote
    val yardReviews = yardReviews
    val scope = scope

    override fun invoke(login: String, password: String): Any? {
        // This returns null at once and does not wait for the login. loadYardInfo runs on
        // scope and receives every state it sets: the login flag, the yard profile and its reviews.
        @Suppress("UNCHECKED_CAST")
        scope.launch {
            loadYardInfo(
                app, login, password, isYardLoggedIn as MutableState<Boolean>, yardName as MutableState<String>,
                yardEmail as MutableState<String>, yardLogoUrl as MutableState<String?>, yardEmailVerified as MutableState<Boolean?>,
                yardReview as MutableState<String?>, yardReviewNote as MutableState<String?>,
                yardReviews as MutableState<List<YardReviewDto>>,
            )
        }
        // The Any? return type lets this fill a (String, String) -> Any? slot, and the value is
        // always null.
        return null
    }
}
