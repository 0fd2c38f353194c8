/*
 * Deletes the avatar off the main thread through DeleteAvatarTask, clears the avatar state only on
 * success, and always sets a status message.
 */
package app.actions

import androidx.compose.runtime.MutableState
import ru.welvirix.app.DonorApp

suspend fun avatarDeleteAction(
    app: DonorApp,
    avatarState: MutableState<String?>,
    messageState: MutableState<String>,
) {
    val removed = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        DeleteAvatarTask(app).run()
    }
    if (removed) avatarState.value = null
    messageState.value = if (removed) "Аватар удалён" else "Не удалось удалить"
}
