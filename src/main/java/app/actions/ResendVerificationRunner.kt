/*
 * Requests a new verification email on the IO dispatcher and discards both the result and any
 * exception.
 */
package app.actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp

internal suspend fun resendVerificationRunner(app: DonorApp) {
    withContext(Dispatchers.IO) {
        runCatching { app.donorApi.resendEmailVerification() }
    }
}
