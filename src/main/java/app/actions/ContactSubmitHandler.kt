package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp

internal class ContactSubmitHandler(
    private val app: DonorApp,
    private val nameState: MutableState<String?>,
    private val phoneState: MutableState<String?>,
    private val messageState: MutableState<String?>,
    private val whatState: MutableState<String?>,
    private val scope: CoroutineScope,
) : (String, String, String, Boolean, String) -> Unit {
    override fun invoke(
        name: String,
        phone: String,
        message: String,
        wantsBonus: Boolean,
        what: String,
    ) {
        // invoke returns before the submission finishes. Cancelling the scope also cancels an
        // unfinished submission.
        scope.launch {
            submitRequest(
                nameState,
                phoneState,
                messageState,
                whatState,
                app,
                name,
                phone,
                message,
                wantsBonus,
                what,
            )
        }
    }
}
