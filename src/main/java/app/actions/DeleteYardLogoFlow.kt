/*
 * Deletes the yard logo on the IO dispatcher and clears logo only on success. Message is set in
 * both cases, and an exception counts as failure.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp

internal suspend fun deleteYardLogoFlow(
    app: DonorApp,
    logo: MutableState<String?>,
    message: MutableState<String>
) {
    val ok = withContext(Dispatchers.IO) {
        runCatching { app.donorApi.deleteYardLogo() }.isSuccess
    }
    if (ok) logo.value = null
    message.value = if (ok) "Логотип удалён" else "Не удалось удалить"
}
