/*
 * Applies an edited PartDraft. It sets draftState first, then saves the same draft through
 * app.draftStore.
 */
package app.actions

import androidx.compose.runtime.MutableState
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDraft

class DraftSaveLambda(
    app: DonorApp,
    draftState: MutableState<PartDraft>,
) : (PartDraft) -> Unit {
    val app = app
    val draftState = draftState

    override fun invoke(updated: PartDraft) {
        draftState.value = updated
        app.draftStore.save(updated)
    }
}
