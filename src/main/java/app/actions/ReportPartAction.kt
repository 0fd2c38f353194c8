/*
 * Reports the current part under the "PART" type with the given reason. A null part or any API
 * error is silently swallowed.
 */
package app.actions

import androidx.compose.runtime.MutableState
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDto

suspend fun reportPartAction(app: DonorApp, reason: String, partState: MutableState<PartDto?>) {
    try {
        val part = partState.value
        app.donorApi.report("PART", part!!.id, reason)
    } catch (_: Throwable) {}
}
