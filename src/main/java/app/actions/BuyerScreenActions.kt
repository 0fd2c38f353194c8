/*
 * Acts as one buyer-screen callback whose behaviour is chosen by kind. Kind 0 launches account
 * deletion with the given password, and kind 1 passes query text to onBuyerQueryInput. Any other
 * value passes a picked SuggestItem to onBuyerSuggestionPicked. The fields are untyped and cast
 * per kind, so a type that does not match throws ClassCastException.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp
import ru.welvirix.app.ui.SuggestItem
import ru.welvirix.app.ui.onBuyerQueryInput
import ru.welvirix.app.ui.onBuyerSuggestionPicked

class BuyerScreenActions(
    val scope: Any?,
    val app: Any?,
    val stateB: Any?,
    val stateE: Any?,
    val stateF: Any?,
    val kind: Int,
) : (Any?) -> Any? {

    /**
     * Fixes kind at 1 and stores callback in scope, firstText in app, state in stateB, secondText
     * in stateE and thirdText in stateF, which matches the casts in the kind 1 branch.
     */
    constructor(
        callback: Function<*>,
        firstText: String,
        secondText: String,
        thirdText: String,
        state: MutableState<*>,
    ) : this(callback, firstText, state, secondText, thirdText, 1)

    override fun invoke(it: Any?): Any? = when (kind) {
        0 -> {
            val pw = it as String
            (scope as CoroutineScope).launch(
                block = DeleteAccountWithPassword(
                    app as DonorApp,
                    pw,
                    stateB as MutableState<*>,
                    stateE as MutableState<*>,
                    stateF as MutableState<*>,
                ),
            )
            Unit
        }
        1 -> onBuyerQueryInput(
            scope as Function<*>,
            app as String,
            stateE as String,
            stateF as String,
            it as String,
            stateB as MutableState<*>,
        )
        else -> {
            val item = it as SuggestItem
            onBuyerSuggestionPicked(scope as Function<*>, app as String, stateB as String, stateE as String, stateF as String, item)
        }
    }
}
