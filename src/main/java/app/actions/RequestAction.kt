/*
 * Performs a request action and returns any exception in the Result instead of throwing it.
 */
package app.actions

import ru.welvirix.app.DonorApp

suspend fun requestAction(app: DonorApp, actionCode: Int, actionArg: String): Result<Unit> = runCatching {
    app.donorApi.requestAction(actionCode, actionArg)
}
