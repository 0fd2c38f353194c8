package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDto

internal class ContactSubmitHandler(
    private val app: DonorApp,
    private val nameState: MutableState<PartDto?>,
    private val phoneState: MutableState<Pair<String, Int>?>,
    private val messageState: MutableState<String>,
    private val whatState: MutableState<Boolean>,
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
                app,
                nameState,
                name,
                phone,
                what,
                message,
                wantsBonus,
                phoneState,
                messageState,
                whatState,
            )
        }
    }
}
