/*
 * Logs the buyer out on the IO dispatcher, then clears the loading flag, error, name, phone and
 * avatar states; if logout throws, no state is reset.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp

suspend fun buyerLogoutAndReset(
    app: DonorApp,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    avatar: MutableState<String?>
) {
    withContext(Dispatchers.IO) { logout(app) }
    loading.value = false
    error.value = ""
    name.value = ""
    phone.value = ""
    avatar.value = null
}
