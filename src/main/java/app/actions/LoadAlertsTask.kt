/*
 * Fetches alerts, or returns an empty list when the call throws.
 */
package app.actions

import ru.welvirix.app.DonorApp

class LoadAlertsTask(private val app: DonorApp) {
    suspend fun run(): List<Any?> =
        runCatching { app.donorApi.alerts() }.getOrDefault(emptyList())
}
