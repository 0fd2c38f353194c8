/*
 * Logs out on the IO dispatcher. Back on the caller's context, it then clears the loading flag and
 * sets the status to "inv".
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp

suspend fun logoutAndReset(app: DonorApp, loadingState: MutableState<Boolean>, statusState: MutableState<String?>) {
    withContext(Dispatchers.IO) { yardLogout(app) }
    loadingState.value = false
    statusState.value = "inv"
}
