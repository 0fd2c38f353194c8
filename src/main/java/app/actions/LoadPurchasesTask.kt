/*
 * Loads buyer deals on the IO dispatcher into the purchases state, then sets the status to
 * "purchases". A failed fetch stores an empty list.
 */
package app.actions

import androidx.compose.runtime.MutableState
import ru.welvirix.app.DonorApp

suspend fun loadPurchasesTask(
    app: DonorApp,
    purchasesState: MutableState<List<Any>>,
    statusState: MutableState<String>,
) {
    purchasesState.value = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        loadBuyerDealsRequest(app)
    }
    statusState.value = "purchases"
}
