/*
 * Runs buyer authentication off the main thread and, when it returns a response, copies the
 * buyer's details into shared UI state, clears mode, then finishes whatever is pending in action.
 * "request" only enables calling if a part is selected, "watch" starts a watch-list refresh in
 * scope, "call" dials the selected part's yard phone, and any other value, including an empty one,
 * opens the profile screen. A null response changes nothing, so action stays pending for the next
 * attempt.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.MainActivity
import ru.welvirix.app.data.PartDto
import ru.welvirix.app.data.WatchDto

// Авторизация покупателя: заполняет профиль и выполняет
// отложенное действие (запрос, подписка, звонок), иначе открывает профиль.
class ProfileLoader(
    private val scope: CoroutineScope,
    private val app: DonorApp,
    private val login: String,
    private val password: String,
    private val authName: String,
    private val mode: MutableState<String?>,
    private val authorized: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val avatarUrl: MutableState<String?>,
    private val action: MutableState<String>,
    private val part: MutableState<PartDto?>,
    private val canCall: MutableState<Boolean>,
    private val activity: MainActivity,
    private val watchList: MutableState<List<WatchDto>>,
    private val watchKey: MutableState<String>,
    private val watchState: MutableState<String>,
    private val screen: MutableState<String>,
) {
    suspend operator fun invoke() {
        val resp = withContext(Dispatchers.IO) {
            BuyerAuthAction(app, login, password, authName, mode)
        }
        
        resp?.let { body ->
            authorized.value = true
            email.value = body.buyer.email
            name.value = body.buyer.name
            phone.value = body.buyer.phone
            avatarUrl.value = body.buyer.avatarUrl
            mode.value = null
            
            when (action.value) {
                "request" -> {
                    if (part.value != null) {
                        canCall.value = true
                    }
                }
                "watch" -> {
                    // Launched rather than awaited, so action is reset and invoke returns before
                    // the refresh finishes.
                    scope.launch { RefreshWatchesAction(app, watchKey, watchList, watchState) }
                }
                "call" -> {
                    // If the part, its yard or the phone is null, nothing is dialed and no screen
                    // change happens.
                    part.value?.yard?.phone?.let { dialPhone(activity, it) }
                }
                else -> {
                    screen.value = "profile"
                }
            }
            action.value = ""
        }
    }
}
