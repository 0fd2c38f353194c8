/*
 * Sets both session flags from stored tokens, then keeps the splash showing until about 1500 ms
 * after the check began.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import ru.welvirix.app.DonorApp

class SessionCheck(
    val app: DonorApp,
    val sessionState: MutableState<Boolean>,
    val buyerSessionState: MutableState<Boolean>,
    val splashState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val splashStart = System.currentTimeMillis()
        sessionState.value = app.tokenStore.accessToken() != null
        buyerSessionState.value = app.tokenStore.buyerAccess() != null
        // Остаток до 1500 мс с момента старта проверки.
        val pause = 1500 - (System.currentTimeMillis() - splashStart)
        if (pause > 0L) {
            // Example: if the checks take 300 ms, it waits 1200 ms. If they take 1200 ms, the
            // remaining 300 is raised to 400, for 1600 ms in total. At 1500 ms or more there is no
            // wait.
            delay(pause.coerceAtLeast(400L))
        }
        // splashState is cleared only after any wait has finished.
        splashState.value = false
    }
}
