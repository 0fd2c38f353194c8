package app.actions

import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.AuthResponse

// Вход по логину и паролю; при ошибке возвращает null.
class LoginRequest(
    private val app: DonorApp,
    private val login: String,
    private val password: String,
) {
    suspend operator fun invoke(): AuthResponse? {
        return try {
            // Every exception maps to null, so callers see only null, not the cause.
            app.donorApi.login(login, password)
        } catch (_: Throwable) {
            null
        }
    }
}
