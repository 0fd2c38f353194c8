/*
 * Bundles three button actions into one function value that takes no arguments. Each constructor
 * sets a kind that picks the branch in invoke. The untyped fields are reused across kinds:
 * navState holds a navigation state for kind 0, a Context for kind 1 and the password state for
 * kind 2. Each field means something only together with the kind that set it.
 */
package app.actions

import androidx.compose.runtime.MutableState
import android.content.Context
import ru.welvirix.app.DonorApp
import ru.welvirix.app.MainActivity
import ru.welvirix.app.data.PartDto
import ru.welvirix.app.ui.submitYardLogin

/** Действие кнопки: звонок / выбор фото из галереи / submitYardLogin. */
class YardActionLambda : () -> Unit {
    // 0 — call (or go to login)
    // 1 — photo
    // 2 — submitYardLogin
    val kind: Int
    val owner: Any
    val loggedIn: MutableState<Any?>
    val actionState: MutableState<Any?>
    val navState: Any
    val payload: Any

    constructor(
        loggedIn: MutableState<Any?>,
        actionState: MutableState<Any?>,
        navState: MutableState<Any?>,
        selectedId: MutableState<Any?>,
        activity: MainActivity,
    ) {
        this.kind = 0
        this.owner = activity
        this.loggedIn = loggedIn
        this.actionState = actionState
        this.navState = navState
        this.payload = selectedId
    }

    constructor(
        activity: MainActivity,
        loggedIn: MutableState<Any?>,
        context: Context,
        donorApp: DonorApp,
        actionState: MutableState<Any?>,
    ) {
        this.kind = 1
        this.owner = activity
        this.loggedIn = loggedIn
        this.actionState = actionState
        this.navState = context
        this.payload = donorApp
    }

    constructor(
        refresh: (Any?, Any?, Any?) -> Unit,
        loggedIn: MutableState<Any?>,
        authPhone: MutableState<Any?>,
        authPassword: MutableState<Any?>,
        authBusy: MutableState<Any?>,
    ) {
        this.kind = 2
        this.owner = refresh
        this.loggedIn = loggedIn
        this.actionState = authPhone
        this.navState = authPassword
        this.payload = authBusy
    }

    override fun invoke() {
        when (kind) {
            // When not logged in, it records "call" as the pending action and moves navigation to
            // "login" instead of dialing. loggedIn must hold a Boolean here, or the cast throws.
            0 -> {
                if (!(loggedIn.value as Boolean)) {
                    actionState.value = "call"
                    val nav = navState as MutableState<Any?>
                    nav.value = "login"
                } else {
                    // Dials the phone of the yard on the selected PartDto.
                    val id = payload as MutableState<Any?>
                    val phone = (id.value as PartDto).yard.phone
                    dialPhone(owner as MainActivity, phone)
                }
            }
            1 -> {
                loggedIn.value = null
                val donorApp = payload as DonorApp
                val context = navState as Context
                val draftState = actionState
                // The callback is set before the gallery opens. This pick therefore goes to a kind
                // 1 PhotoSaveLambda, which adds the image to the draft held in actionState.
                val activity = owner as MainActivity
                activity.onGalleryJpeg = PhotoSaveLambda(context, donorApp, draftState)
                activity.gallery.launch("image/*")
            }
            else -> {
                // Here the fields carry the refresh callback and the phone, password and busy
                // states, and they are handed to submitYardLogin in that order.
                val onLogin = owner as (Any?, Any?, Any?) -> Unit
                val login = actionState
                val password = navState as MutableState<Any?>
                val busy = payload as MutableState<Any?>
                submitYardLogin(onLogin, loggedIn, login, password, busy)
            }
        }
    }
}
