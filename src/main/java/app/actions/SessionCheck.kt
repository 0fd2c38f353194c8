package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import ru.welvirix.app.DonorApp

class SessionCheck(
    val app: DonorApp,
    val sessionState: MutableState<Boolean>,
    val loadingState: MutableState<Boolean>,
    val pin: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val splashStart = System.currentTimeMillis()
        sessionState.value = app.tokenStore().accessToken() != null
        loadingState.value = app.tokenStore().buyerAccess() != null
        // Остаток до 1500 мс с момента старта проверки.
        val pause = 1500 - (System.currentTimeMillis() - splashStart)
        if (pause > 0L) {
            delay(pause.coerceAtLeast(400L))
        }
        // pin is cleared only after any wait has finished.
        pin.value = false
    }
}
