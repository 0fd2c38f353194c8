/*
 * Sends a picked image file to a place chosen by photoSlot. The "suggestion" slot stores the path
 * as a suggestion. No slot appends the file to the draft's photos. Any other slot name starts an
 * upload to that slot. Every branch ends by setting photoStatus to false.
 */
package app.actions

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDraft
import java.io.File

class PhotoPickedLambda(
    app: DonorApp,
    photoSlot: MutableState<String?>,
    suggestionPath: MutableState<String?>,
    draftState: MutableState<PartDraft>,
    scope: CoroutineScope,
    uploading: MutableState<Any?>,
    uploadError: MutableState<Any?>,
    uploadProgress: MutableState<Any?>,
    photoStatus: MutableState<Boolean>,
) : (File) -> Unit {
    val app = app
    val photoSlot = photoSlot
    val suggestionPath = suggestionPath
    val draftState = draftState
    val scope = scope
    val uploading = uploading
    val uploadError = uploadError
    val uploadProgress = uploadProgress
    val photoStatus = photoStatus

    override fun invoke(file: File) {
        val slot = photoSlot.value
        if (slot == "suggestion") {
            suggestionPath.value = file.absolutePath
            photoSlot.value = null
        } else if (slot == null) {
            val draft = draftState.value
            // Keeps only the four newest paths: [a,b,c,d] plus e gives [b,c,d,e].
            val paths = (draft.photoPaths + file.absolutePath).takeLast(4)
            draftState.value = draft.copy(photoPaths = paths)
            app.draftStore.save(draftState.value)
        } else {
            // The slot name was read into slot before photoSlot is cleared, so the upload still
            // gets it.
            uploadPhoto(scope, app, uploading, uploadError, uploadProgress, slot, file)
            photoSlot.value = null
        }
        photoStatus.value = false
    }
}
