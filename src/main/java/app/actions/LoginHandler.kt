/*
 * Turns the yard email login into a three-argument callback. Each call launches a coroutine in the
 * given scope and passes the held states and activity to yardEmailLogin. The callback returns at
 * once, so results reach the UI only through the mutable states, which the launched work may
 * update after invoke has returned.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp
import ru.welvirix.app.MainActivity
import ru.welvirix.app.data.YardReviewDto

/**
 * Bundles the screen states and activity so a single (email, password, person) callback can drive
 * yardEmailLogin.
 */
class LoginHandler(
    private val scope: CoroutineScope,
    private val app: DonorApp,
    private val loggedIn: MutableState<Boolean>,
    private val userEmail: MutableState<String?>,
    private val authStage: MutableState<String>,
    private val yardName: MutableState<String>,
    private val sessionToken: MutableState<String?>,
    private val buyerName: MutableState<String>,
    private val yardEmail: MutableState<String>,
    private val yardLogoUrl: MutableState<String?>,
    private val emailVerified: MutableState<Boolean?>,
    private val activity: MainActivity,
    private val items: MutableState<List<String>>,
    private val reviewStatus: MutableState<String?>,
    private val reviewNote: MutableState<String?>,
    private val yardReviews: MutableState<List<YardReviewDto>>,
) : (String, String, String) -> Unit? {
    /**
     * The Unit? return type comes from the function type this class implements.
     */
    override fun invoke(email: String, password: String, person: String): Unit? {
        // Each invoke starts its own coroutine, and nothing here cancels or merges earlier
        // launches, so two quick calls run two logins side by side.
        scope.launch {
            yardEmailLogin(
                scope,
                app,
                email,
                password,
                person,
                loggedIn,
                userEmail,
                authStage,
                yardName,
                sessionToken,
                buyerName,
                yardEmail,
                yardLogoUrl,
                emailVerified,
                activity,
                items,
                reviewStatus,
                reviewNote,
                yardReviews,
            )
        }
        // Returns null before the login has finished, so callers cannot learn the outcome from the
        // return value.
        return null
    }
}
