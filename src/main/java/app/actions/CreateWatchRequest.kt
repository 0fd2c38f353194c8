/*
 * Creates a watch through donorApi and returns null on success, or else the exception's message,
 * which is itself null when the exception has none.
 */
package app.actions

import androidx.compose.runtime.MutableState
import ru.welvirix.app.DonorApp

suspend fun createWatchRequest(
    app: DonorApp,
    subject: String,
    kind: String,
    note: String,
    subjectState: MutableState<String>,
): String? {
    return runCatching {
        app.donorApi.createWatch(subjectState.value, subject, kind, note)
    }.exceptionOrNull()?.message
}
