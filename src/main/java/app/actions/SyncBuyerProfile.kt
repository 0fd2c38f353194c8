/*
 * Refreshes the buyer's name, email and avatar from the server on the IO dispatcher. The call is
 * skipped while the busy state is set or the sync is disabled, and any failure leaves all states
 * unchanged.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.BuyerDto

suspend fun syncBuyerProfile(
    busyState: MutableState<Boolean>,
    enabledState: MutableState<Boolean>,
    app: DonorApp,
    nameState: MutableState<String>,
    emailState: MutableState<String>,
    avatarState: MutableState<String?>,
) {
    if (busyState.value || !enabledState.value) return
    val buyer: BuyerDto = withContext(Dispatchers.IO) {
        runCatching { app.donorApi.buyerMe() }.getOrNull()
    } ?: return
    // A blank server value keeps the current name or email. The avatar is overwritten on every
    // successful call, even with null.
    if (!buyer.name.isBlank()) nameState.value = buyer.name
    if (!buyer.email.isBlank()) emailState.value = buyer.email
    avatarState.value = buyer.avatarUrl
}
