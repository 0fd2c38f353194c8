/*
 * Handles a saved-search request. Without a checked session it sets watch to "watch" and loginOpen
 * to "login" instead of doing any work; with a session it launches CreateWatch in scope.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp

class SearchAction(
    val scope: CoroutineScope,
    val sessionChecked: MutableState<Boolean>,
    val watch: MutableState<String>,
    val loginOpen: MutableState<String>,
    val app: DonorApp,
    val pin: MutableState<*>,
    val pinning: MutableState<*>,
    val saved: MutableState<*>,
) : (String, String, String) -> Unit {
    override fun invoke(make: String, model: String, q: String) {
        if (!sessionChecked.value) {
            // Без сессии: запоминаем действие и открываем вход.
            watch.value = "watch"
            loginOpen.value = "login"
        } else {
            // The argument order differs from invoke: q goes before make and model.
            scope.launch(block = CreateWatch(app, q, make, model, pin, pinning, saved))
        }
    }
}
