package app.actions

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function8
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.MediaDocumentDto

/**
 * Callback taking eight form values; each call starts registration in scope and returns at once.
 */
internal class RegistrationSubmitter(
    private val app: DonorApp,
    private val authorized: MutableState<Boolean>,
    private val registered: MutableState<Boolean>,
    private val loginField: MutableState<String>,
    private val passwordField: MutableState<String>,
    private val emailVerified: MutableState<Boolean>,
    private val review: MutableState<String>,
    private val reviewNote: MutableState<String>,
    private val submitting: MutableState<Boolean>,
    private val screen: MutableState<String>,
    private val scope: CoroutineScope
) : Function8<String, String, String, String, String, String, String, List<Boolean>, Unit?> {

    override fun invoke(
        email: String,
        phoneLogin: String,
        password: String,
        name: String,
        city: String,
        address: String,
        phone: String,
        days: List<Boolean>
    ): Unit? {
        // RegistrationFlow runs inside the coroutine, so its outcome never reaches the caller.
        scope.launch {
            // Argument order differs from invoke: the login comes first, and the form has no INN, so
            // the city goes into that slot. Each day becomes a document mark with its index.
            RegistrationFlow(
                phoneLogin, password, app, email, name, phone, city, address, days.mapIndexed { i, b -> MediaDocumentDto(i, b) },
                authorized, registered, loginField, passwordField, emailVerified,
                review, reviewNote, submitting, screen
            )()
        }
        // Always null, which the Unit? return type allows.
        return null
    }
}
