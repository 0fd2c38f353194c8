/*
 * Deletes the account on the IO dispatcher. A thrown exception counts as failure and leaves every
 * state unchanged. Success clears signedIn and confirmed and returns the screen to search.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp

internal suspend fun deleteAccountFlow(
    app: DonorApp,
    password: String,
    signedIn: MutableState<Boolean>,
    confirmed: MutableState<Boolean>,
    screen: MutableState<String>
) {
    val ok = withContext(Dispatchers.IO) {
        runCatching { app.donorApi.deleteAccount(password) }.isSuccess
    }
    if (ok) {
        signedIn.value = false
        confirmed.value = false
        screen.value = "search"
    }
}
