/*
 * Submits a deal answer, then reloads the deal list on the IO dispatcher whether or not the answer
 * succeeded, and sets a buyer message reporting success or failure.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.DealDto

suspend fun saveDeal(
    app: DonorApp,
    dealId: Int,
    answer: String,
    dealsState: MutableState<List<DealDto>>,
    buyerMessage: MutableState<String?>
) {
    val error = withContext(Dispatchers.IO) { answerDeal(app, dealId, answer) }
    dealsState.value = withContext(Dispatchers.IO) { loadDeals(app) }
    buyerMessage.value = if (error == null) "Сохранено" else "Не удалось сохранить"
}
