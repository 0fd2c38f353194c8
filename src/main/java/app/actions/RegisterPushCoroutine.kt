/*
 * Sends the push token to donorApi and swallows anything the call throws, so callers never see a
 * failure.
 */
package app.actions

import ru.welvirix.app.DonorApp

suspend fun RegisterPushCoroutine(app: DonorApp, token: String) {
    runCatching { app.donorApi.registerPush(token) }
}
