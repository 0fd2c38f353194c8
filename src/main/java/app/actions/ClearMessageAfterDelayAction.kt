/*
 * Clears a shown buyer message 2200 ms later, and does nothing when no message is set.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun clearMessageAfterDelay(buyerMessage: MutableState<String?>) {
    if (buyerMessage.value != null) {
        delay(2200)
        buyerMessage.value = null
    }
}
