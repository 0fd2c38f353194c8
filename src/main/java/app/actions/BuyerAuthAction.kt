/*
 * Registers or logs in a buyer through donorApi; any thrown error yields null.
 */
package app.actions

import androidx.compose.runtime.MutableState
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.BuyerAuthResponse

suspend fun BuyerAuthAction(
    app: DonorApp,
    login: String,
    password: String,
    name: String,
    modeState: MutableState<String?>
): BuyerAuthResponse? =
    runCatching {
        // Only "register" registers; null or any other mode logs in, ignoring name.
        if (modeState.value == "register") {
            app.donorApi.buyerRegister(login, password, name)
        } else {
            app.donorApi.buyerLogin(login, password)
        }
    }.getOrNull()
