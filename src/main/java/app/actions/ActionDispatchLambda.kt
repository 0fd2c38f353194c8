/*
 * Turns a deal answer into a function value. Each call with a deal id and answer text starts
 * saveDeal on the given scope and hands it the shared purchases and buyerMessage states.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.DealDto

/**
 * The states arrive as MutableState<Any?> and are cast without checks, so a state holding the
 * wrong type fails only where saveDeal uses its value.
 */
class ActionDispatchLambda(
    app: DonorApp,
    purchases: MutableState<Any?>,
    buyerMessage: MutableState<Any?>,
    scope: CoroutineScope,
) : (Int, String) -> Unit {
    val app = app
    val purchases = purchases
    val buyerMessage = buyerMessage
    val scope = scope

    override fun invoke(dealId: Int, answer: String) {
        // This returns at once. saveDeal runs on scope and updates purchases and buyerMessage
        // itself.
        @Suppress("UNCHECKED_CAST")
        scope.launch { saveDeal(app, dealId, answer, purchases as MutableState<List<DealDto>>, buyerMessage as MutableState<String?>) }
    }
}
