package app.actions

import androidx.compose.runtime.MutableState
import ru.welvirix.app.DonorApp

suspend fun CreateWatchAction(app: DonorApp, queryState: MutableState<String>): Result<Unit> {
    // Failures come back in the Result instead of being thrown to the caller.
    return runCatching {
        val query = queryState.value
        // Only the query is passed; the remaining watch parameters keep their defaults.
        app.donorApi.createWatch(query)
        Unit
    }
}
