/*
 * Deletes the buyer avatar and returns whether the call threw nothing.
 */
package app.actions

import ru.welvirix.app.DonorApp

class DeleteAvatarTask(private val app: DonorApp) {
    suspend fun run(): Boolean {
        return runCatching { app.donorApi.deleteBuyerAvatar() }.isSuccess
    }
}
