/*
 * Creates a watch from the token state's current value and wraps any exception in a Result.
 */
package app.actions

import androidx.compose.runtime.MutableState
import ru.welvirix.app.DonorApp

suspend fun createWatchResultRequest(
    app: DonorApp,
    tokenState: MutableState<String>,
): Result<Unit> {
        return runCatching { app.donorApi.createWatch(tokenState.value) }
    }
