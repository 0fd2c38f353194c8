package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDto

suspend fun submitRequest(
    app: DonorApp,
    selectedPart: MutableState<PartDto?>,
    buyerName: String,
    buyerPhone: String,
    carBrand: String,
    desc: String,
    urgent: Boolean,
    myRequest: MutableState<Pair<String, Int>?>,
    requestText: MutableState<String>,
    requestFormOpen: MutableState<Boolean>,
) {
    // On failure this returns early, keeping the selected part, the request fields and the open
    // state of the form unchanged.
    val result = withContext(Dispatchers.IO) {
        runCatching {
            app.donorApi.createRequest(selectedPart.value?.id, buyerName, carBrand, desc, buyerPhone, urgent)
        }.getOrNull()
    } ?: return
    // Stores the car brand with the number returned by the server.
    myRequest.value = Pair(carBrand, result.number)
    requestText.value = desc
    requestFormOpen.value = false
    // The selection is cleared only after a successful create.
    selectedPart.value = null
}
