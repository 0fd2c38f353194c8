/*
 * Submits the registration with the entered details and documents on the IO dispatcher. On a
 * non-null response it marks the user authorized and registered, copies login and password into
 * the login form fields, records email verification and review status from the response, and opens
 * the "inv" screen.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.MediaDocumentDto

// Регистрация: при успешном ответе сохраняет данные входа
// и статус проверки, затем открывает экран "inv".
class RegistrationFlow(
    private val login: String,
    private val password: String,
    private val app: DonorApp,
    private val email: String,
    private val name: String,
    private val phone: String,
    private val inn: String,
    private val address: String,
    private val documents: List<MediaDocumentDto>,
    private val authorized: MutableState<Boolean>,
    private val registered: MutableState<Boolean>,
    private val loginField: MutableState<String>,
    private val passwordField: MutableState<String>,
    private val emailVerified: MutableState<Boolean>,
    private val review: MutableState<String>,
    private val reviewNote: MutableState<String>,
    private val submitting: MutableState<Boolean>,
    private val screen: MutableState<String>,
) {
    suspend operator fun invoke() {
        val resp = withContext(Dispatchers.IO) {
            try {
                // Arguments are passed in a different order than the constructor declares them, so
                // check register's parameter order when editing this call.
                app.donorApi.register(password, email, name, login, phone, inn, address, documents)
            } catch (ignored: Throwable) {
                null
            }
        }
        resp?.let {
            authorized.value = true
            registered.value = true
            loginField.value = login
            passwordField.value = password
            emailVerified.value = it.emailVerified
            review.value = it.review
            reviewNote.value = it.reviewNote
            // submitting is reset only here, on success.
            submitting.value = false
            screen.value = "inv"
        }
    }
}
