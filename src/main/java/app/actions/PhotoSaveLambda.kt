/*
 * Writes incoming JPEG bytes to a file in the app cache, named with the current time, and records
 * the path. With kind 1 the path is appended to a PartDraft, which is then saved through
 * draftStore. With kind 0 the path is stored in pathState and a second state is cleared.
 */
package app.actions

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDraft
import java.io.File

class PhotoSaveLambda : (ByteArray) -> Unit {
    /**
     * kind picks the branch in invoke. pathState and source change meaning with it: source holds
     * the DonorApp for kind 1 and the state to clear for kind 0.
     */
    val kind: Int
    val context: Context
    val pathState: MutableState<Any?>
    val source: Any

    constructor(
        context: Context,
        app: DonorApp,
        draftState: MutableState<Any?>,
    ) {
        this.kind = 1
        this.context = context
        this.pathState = draftState
        this.source = app
    }

    constructor(
        context: Context,
        pathState: MutableState<Any?>,
        cleared: MutableState<Any?>,
    ) {
        this.kind = 0
        this.context = context
        this.pathState = pathState
        this.source = cleared
    }

    override fun invoke(bytes: ByteArray) {
        when (kind) {
            0 -> {
                val file = File(context.cacheDir, "suggestion-${System.currentTimeMillis()}.jpg")
                file.writeBytes(bytes)
                val absolutePath = file.absolutePath
                pathState.value = absolutePath
                val source = source as MutableState<Any?>
                source.value = null
            }
            else -> {
                val file = File(context.cacheDir, "gallery-${System.currentTimeMillis()}.jpg")
                file.writeBytes(bytes)
                val draftState = pathState
                val value = draftState.value as PartDraft
                // Uses the same four-newest cap: a draft that already has four paths loses its
                // oldest one.
                val nextDraft = (value.photoPaths + file.absolutePath).takeLast(4)
                draftState.value = value.copy(photoPaths = nextDraft)
                val app = source as DonorApp
                val store = app.draftStore
                // The draft is read back from state, so the value saved is exactly the one just
                // set.
                val currentDraft = draftState.value as PartDraft
                store.save(currentDraft)
            }
        }
    }
}
