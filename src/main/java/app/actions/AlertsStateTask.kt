/*
 * Loads alerts off the main thread, stores the list, then switches the tab to alerts.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp

class AlertsStateTask(
    private val app: DonorApp,
    private val alertsState: MutableState<List<Any?>>,
    private val tabState: MutableState<String>,
) {
    suspend fun run() {
        alertsState.value = withContext(Dispatchers.IO) { LoadAlertsTask(app).run() }
        // This runs after the list is stored, so a failed load still opens the tab, with an empty
        // list.
        tabState.value = "alerts"
    }
}
