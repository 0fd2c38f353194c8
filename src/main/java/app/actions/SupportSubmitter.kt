/*
 * Launches a support request submission in scope and returns at once, handing the topic, text,
 * contact, done callback and feedback form states to SubmitSupportRequest.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp

class SupportSubmitter(
    val scope: CoroutineScope,
    val app: DonorApp,
    val fbType: MutableState<*>,
    val fbSubject: MutableState<*>,
    val fbMessage: MutableState<*>,
    val fbContact: MutableState<*>,
    val sent: MutableState<*>,
) : (String, String, String, (Boolean) -> Unit) -> Unit {
    override fun invoke(topic: String, text: String, contact: String, done: (Boolean) -> Unit) {
        // Nothing is awaited here, so the caller learns of the outcome only through what
        // SubmitSupportRequest does with done.
        scope.launch(
            block = SubmitSupportRequest(done, app, topic, text, contact, fbType, fbSubject, fbMessage, fbContact, sent),
        )
    }
}
