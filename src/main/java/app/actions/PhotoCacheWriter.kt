/*
 * Takes picked image bytes, writes them to a JPEG in the app cache directory, starts uploadPhoto
 * on that file and then clears the pending photo state. A kind of 0 means logo, and any other
 * value means avatar.
 */
package app.actions

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.welvirix.app.DonorApp
import java.io.File

class PhotoCacheWriter(
    private val kind: Int,
    private val context: Context,
    private val scope: CoroutineScope,
    private val app: DonorApp,
    private val uploading: MutableState<Boolean>,
    private val uploadError: MutableState<String?>,
    private val uploadProgress: MutableState<Float?>,
    private val photoState: MutableState<String?>,
) : (ByteArray) -> Unit {
    override fun invoke(bytes: ByteArray) {
        // The millisecond timestamp gives each pick its own file name, in the form
        // "logo-<millis>.jpg".
        val file = File(context.cacheDir, "${if (kind == 0) "logo" else "avatar"}-${System.currentTimeMillis()}.jpg")
        file.writeBytes(bytes)
        val target = if (kind == 0) "logo" else "avatar"
        uploadPhoto(scope, app, uploading, uploadError, uploadProgress, target, file)
        // Runs as soon as uploadPhoto returns; the upload reports through the uploading, error and
        // progress holders passed to it.
        photoState.value = null
    }
}
