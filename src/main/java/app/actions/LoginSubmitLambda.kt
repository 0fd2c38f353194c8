package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.YardReviewDto

class LoginSubmitLambda(
    app: DonorApp,
    error: MutableState<Any?>,
    busy: MutableState<Any?>,
    regionName: MutableState<Any?>,
    yardLoading: MutableState<Any?>,
    yardError: MutableState<Any?>,
    yardSaved: MutableState<Any?>,
    yardsLoading: MutableState<Any?>,
    yardsError: MutableState<Any?>,
    zeroSales: CoroutineScope,
) : (String, String) -> Any? {
    val app = app
    val error = error
    val busy = busy
    val regionName = regionName
    val yardLoading = yardLoading
    val yardError = yardError
    val yardSaved = yardSaved
    val yardsLoading = yardsLoading
    val yardsError = yardsError
    val zeroSales = zeroSales

    override fun invoke(login: String, password: String): Any? {
        // This returns null at once and does not wait for the login. loadYardInfo runs on
        // zeroSales and receives every state it needs to report the error, busy and yard results.
        @Suppress("UNCHECKED_CAST")
        zeroSales.launch {
            loadYardInfo(
                app, login, password, error as MutableState<Boolean>, busy as MutableState<String>,
                regionName as MutableState<String>, yardLoading as MutableState<String?>, yardError as MutableState<Boolean?>,
                yardSaved as MutableState<String?>, yardsLoading as MutableState<String?>,
                yardsError as MutableState<List<YardReviewDto>>,
            )
        }
        return null
    }
}
