/*
 * Runs reportPartAction on the IO dispatcher, off the caller's thread. ActionHandler launches it
 * for every non-zero kind.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDto

suspend fun reportPartLauncher(app: DonorApp, reason: String, partState: MutableState<PartDto?>) = withContext(Dispatchers.IO) {
    reportPartAction(app, reason, partState)
}
