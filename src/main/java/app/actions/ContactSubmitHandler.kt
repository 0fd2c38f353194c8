/*
 * Turns a five-argument callback for name, phone, message, urgent flag and car brand into a
 * launched coroutine. The coroutine runs submitRequest with the stored app and form states, so
 * invoke returns before the request finishes.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDto

internal class ContactSubmitHandler(
    private val app: DonorApp,
    private val selectedPart: MutableState<PartDto?>,
    private val myRequest: MutableState<Pair<String, Int>?>,
    private val requestText: MutableState<String>,
    private val requestFormOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
) : (String, String, String, Boolean, String) -> Unit {
    override fun invoke(
        name: String,
        phone: String,
        message: String,
        urgent: Boolean,
        carBrand: String,
    ) {
        scope.launch {
            // The order changes here: the callback receives message before urgent and carBrand,
            // but submitRequest takes carBrand first, then message and urgent.
            submitRequest(
                app,
                selectedPart,
                name,
                phone,
                carBrand,
                message,
                urgent,
                myRequest,
                requestText,
                requestFormOpen,
            )
        }
    }
}
