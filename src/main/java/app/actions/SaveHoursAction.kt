/*
 * Sends the working hours on the IO dispatcher, discarding any failure through runCatching, then
 * clears flag whether or not the save succeeded.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.HoursDto

// Сохраняет часы работы (ошибки игнорируются) и сбрасывает флаг.
class SaveHoursAction(
    private val app: DonorApp,
    private val hours: List<HoursDto>,
    private val flag: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            runCatching { app.donorApi.saveHours(hours) }
        }
        flag.value = false
    }
}
