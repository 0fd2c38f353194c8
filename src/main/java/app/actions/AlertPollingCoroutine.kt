/*
 * Keeps alertCount up to date. It loads the count once, then loops forever: it registers the push
 * token when one is set, waits three minutes and reloads the count. Network calls run on
 * Dispatchers.IO and state writes run in the caller's context. The loop ends only when the calling
 * coroutine is cancelled.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import push.PushTokenHolder
import ru.welvirix.app.DonorApp

suspend fun AlertPollingCoroutine(app: DonorApp, alertCount: MutableState<Int>) {
    var count = withContext(Dispatchers.IO) {
        AlertCountCoroutine(app)
    }
    alertCount.value = count
    while (true) {
        val token = PushTokenHolder.token

        if (token != null && !token.isBlank()) {
            withContext(Dispatchers.IO) {
                RegisterPushCoroutine(app, token)
            }
        }

        // опрос раз в 3 минуты
        delay(180000L)

        val refreshedCount =
            withContext(Dispatchers.IO) {
                AlertCountCoroutine(app)
            }

        // A failed fetch comes back as 0, so alertCount reads 0 until a later poll succeeds.
        alertCount.value = refreshedCount
    }
}
