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
    private val formState1: MutableState<Boolean>,
    private val formState2: MutableState<Boolean>,
    private val formState3: MutableState<String>,
    private val formState4: MutableState<String>,
    private val formState5: MutableState<Boolean>,
    private val formState6: MutableState<String>,
    private val formState7: MutableState<String>,
    private val formState8: MutableState<Boolean>,
    private val formState9: MutableState<String>,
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
                formState1, formState2, formState3, formState4, formState5,
                formState6, formState7, formState8, formState9
            )()
        }
        // Always null, which the Unit? return type allows.
        return null
    }
}
