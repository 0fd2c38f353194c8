/*
 * Uploads an image, reloads the matching URL into UI state on the IO dispatcher, and posts a
 * status message; the name picks logo or avatar handling.
 */
package app.actions

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp

class SaveProfileTask(
    private val name: String,
    private val app: DonorApp,
    private val file: File?,
    private val logoState: MutableState<String?>,
    private val nameState: MutableState<String?>,
    private val statusState: MutableState<String>,
) {
    suspend fun run() {
        // A null file short-circuits, so no upload is attempted.
        val ok = withContext(Dispatchers.IO) { file != null && uploadImage(name, app, file) }
        // A missing file or a failed upload stops here, so no URL is reloaded.
        if (!ok) {
            statusState.value = "Не удалось загрузить"
            return
        }
        // Only the exact name "logo" reloads the yard logo; any other name puts the buyer avatar
        // URL into nameState.
        if (name == "logo") {
            logoState.value = withContext(Dispatchers.IO) { loadYardLogoUrl(app) }
        } else {
            nameState.value = withContext(Dispatchers.IO) { loadBuyerAvatarUrl(app) }
        }
        statusState.value = "Сохранено"
    }
}
