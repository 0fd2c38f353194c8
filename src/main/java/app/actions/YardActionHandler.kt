/*
 * Launches YardActionTask in scope for the given yard id and action string and returns without
 * waiting; actionState is passed along to the task.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp

class YardActionHandler(
    val scope: CoroutineScope,
    val app: DonorApp,
    val actionState: MutableState<*>,
) : (Int, String) -> Unit {
    override fun invoke(yardId: Int, action: String) {
        scope.launch(block = YardActionTask(app, yardId, action, actionState))
    }
}
