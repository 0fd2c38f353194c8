package app.actions

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function8
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp

/**
 * Callback taking eight form values; each call starts registration in scope and returns at once.
 */
internal class RegistrationSubmitter(
    private val app: DonorApp,
    private val formState1: MutableState<String>,
    private val formState2: MutableState<String>,
    private val formState3: MutableState<String?>,
    private val formState4: MutableState<String?>,
    private val formState5: MutableState<String>,
    private val formState6: MutableState<String>,
    private val formState7: MutableState<String>,
    private val formState8: MutableState<Int?>,
    private val formState9: MutableState<Int?>,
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
            // Argument order differs from invoke: name comes before email.
            RegistrationFlow(
                name, email, app, phoneLogin, password, city, address, phone, days,
                formState1, formState2, formState3, formState4, formState5,
                formState6, formState7, formState8, formState9
            )
        }
        // Always null, which the Unit? return type allows.
        return null
    }
}
