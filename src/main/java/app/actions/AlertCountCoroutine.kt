/*
 * Fetches the alert count from donorApi and returns 0 if the call throws.
 */
package app.actions

import ru.welvirix.app.DonorApp

suspend fun AlertCountCoroutine(app: DonorApp): Int =
    runCatching { app.donorApi.alertCount() }.getOrDefault(0)
