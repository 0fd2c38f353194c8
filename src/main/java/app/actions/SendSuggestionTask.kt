/*
 * Sends a suggestion through the API and turns any failure into error text, reading the file path
 * and both flags from state at call time.
 */
package app.actions

import androidx.compose.runtime.MutableState
import java.io.File
import ru.welvirix.app.DonorApp

class SendSuggestionTask(
    private val app: DonorApp,
    private val category: String,
    private val text: String,
    private val contact: String,
    private val filePathState: MutableState<String?>,
    private val flagState: MutableState<Boolean>,
    private val anonymousState: MutableState<Boolean>,
) {
    /**
     * Null means success; a failure whose exception has no message returns the exception's name.
     */
    suspend fun run(): String? = runCatching {
        // A null path sends no file; a set path is wrapped in a File without checking that it
        // exists.
        app.donorApi.sendSuggestion(
            category,
            text,
            contact,
            filePathState.value?.let { File(it) },
            flagState.value,
            anonymousState.value,
        )
    }.exceptionOrNull()?.let { it.message ?: it.toString() }
}
