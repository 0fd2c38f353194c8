/*
 * Sends a suggestion on the IO dispatcher through SendSuggestionTask; on success it clears the
 * attached file path, sets a confirmation message and switches to the help tab.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp

class SubmitSuggestionTask(
    private val app: DonorApp,
    private val category: String,
    private val text: String,
    private val contact: String,
    private val filePathState: MutableState<String?>,
    private val flagState: MutableState<Boolean>,
    private val anonymousState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val tabState: MutableState<String>,
    private val onResult: (String?) -> Unit,
) {
    suspend fun run() {
        val error = withContext(Dispatchers.IO) {
            SendSuggestionTask(
                app = app,
                category = category,
                text = text,
                contact = contact,
                filePathState = filePathState,
                flagState = flagState,
                anonymousState = anonymousState,
            ).run()
        }
        // On failure no state changes, so the form keeps its file path and tab.
        if (error == null) {
            filePathState.value = null
            messageState.value = "Предложение отправлено"
            tabState.value = "help"
        }
        // This is called in both cases, after any state changes, with null on success or the error
        // text.
        onResult(error)
    }
}
