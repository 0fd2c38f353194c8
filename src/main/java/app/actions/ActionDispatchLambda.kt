package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp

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
        // This returns at once. SaveDealAction runs on zeroSales and updates draft2 and saved
        // itself.
        zeroSales.launch(SaveDealAction(app, partId, action, draft2, saved))
    }
}
