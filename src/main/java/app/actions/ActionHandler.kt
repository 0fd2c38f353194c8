/*
 * Runs a one-argument UI callback chosen by a fixed kind code. Kind 0 launches SaveHoursAction
 * with a Boolean state, and any other kind launches reportPartLauncher with the part state. Both
 * run in the given scope, so invoke returns at once.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.HoursDto
import ru.welvirix.app.data.PartDto

internal class ActionHandler(
    private val scope: CoroutineScope,
    private val app: DonorApp,
    private val state: MutableState<*>,
    private val kind: Int
) : Function1<Any?, Unit> {

    override fun invoke(arg: Any?): Unit {
        when (kind) {
            0 -> {
                // A wrong argument type throws ClassCastException here, in the caller, before any
                // coroutine starts.
                val days = arg as List<*>
                @Suppress("UNCHECKED_CAST")
                scope.launch { SaveHoursAction(app, days as List<HoursDto>, state as MutableState<Boolean>)() }
            }
            else -> {
                val reason = arg as String
                @Suppress("UNCHECKED_CAST")
                scope.launch { reportPartLauncher(app, reason, state as MutableState<PartDto?>) }
            }
        }
    }
}
