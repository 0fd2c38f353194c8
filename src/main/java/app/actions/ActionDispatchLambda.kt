package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.DealDto

class ActionDispatchLambda(
    app: DonorApp,
    draft2: MutableState<Any?>,
    saved: MutableState<Any?>,
    zeroSales: CoroutineScope,
) : (Int, String) -> Unit {
    val app = app
    val draft2 = draft2
    val saved = saved
    val zeroSales = zeroSales

    override fun invoke(partId: Int, action: String) {
        // This returns at once. saveDeal runs on zeroSales and updates draft2 and saved
        // itself.
        @Suppress("UNCHECKED_CAST")
        zeroSales.launch { saveDeal(app, partId, action, draft2 as MutableState<List<DealDto>>, saved as MutableState<String?>) }
    }
}
