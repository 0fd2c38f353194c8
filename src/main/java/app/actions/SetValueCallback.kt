/*
 * Stores a callback value in one untyped state, chosen by kind. Kind 1 expects a String, kind 2
 * takes a String but stores false, and every other kind expects a PartDto. A value of the wrong
 * type throws ClassCastException.
 */
package app.actions

import androidx.compose.runtime.MutableState
import ru.welvirix.app.data.PartDto

internal class SetValueCallback(
    private val state: MutableState<Any?>,
    private val kind: Int = 0,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> state.value = value as PartDto
            1 -> state.value = value as String
            2 -> {
                // The string itself is ignored; only the flag is reset.
                value as String
                state.value = false
            }
            3 -> state.value = value as PartDto
            else -> state.value = value as PartDto
        }
    }
}
