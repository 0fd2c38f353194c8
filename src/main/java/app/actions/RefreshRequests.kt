/*
 * Runs a request action, then reloads the yard's requests into the target state.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.RequestEventDto

internal suspend fun refreshRequests(app: DonorApp, actionCode: Int, actionArg: String, targetState: MutableState<List<RequestEventDto>>) {
    withContext(Dispatchers.IO) { requestAction(app, actionCode, actionArg) }
    // The list is reloaded even if the action failed, and a failed load stores an empty list.
    targetState.value = withContext(Dispatchers.IO) { loadYardRequests(app) }
}
