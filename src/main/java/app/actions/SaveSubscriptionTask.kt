/*
 * Saves a subscription and, on success, refreshes the watch list. Both network steps run on the IO
 * dispatcher.
 */
package app.actions

import androidx.compose.runtime.MutableState
import ru.welvirix.app.DonorApp

suspend fun saveSubscriptionTask(
    app: DonorApp,
    subject: String,
    kind: String,
    note: String,
    subjectState: MutableState<String>,
    watchesState: MutableState<List<Any>>,
    statusState: MutableState<String>,
) {
    val error = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        createWatchRequest(app, subject, kind, note, subjectState)
    }
    // A non-null error message counts as failure, and the watch list is then left as it was.
    if (error != null) {
        statusState.value = "Не удалось сохранить подписку"
    } else {
        watchesState.value = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            loadWatchesRequest(app)
        }
        statusState.value = "Подписка сохранена"
    }
}
