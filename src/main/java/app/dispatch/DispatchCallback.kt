package app.dispatch

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.io.File

/**
 * The saved-image callback of a camera capture; [kind] selects the variant, and 27, the draft photo,
 * is the only one. A saved image hands the requested [file] to [onPhoto]; an error hands its message
 * to [onFailure]. The camera calls it on the executor given to takePicture (the main thread here).
 */
class DispatchCallback(
    @JvmField val onPhoto: (File) -> Unit,
    @JvmField val file: File,
    @JvmField val onFailure: (String) -> Unit,
    @JvmField val kind: Int,
) : ImageCapture.OnImageSavedCallback {

    init {
        require(kind == 27) { "Unknown DispatchCallback kind $kind" }
    }

    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        onPhoto(file)
    }

    override fun onError(exception: ImageCaptureException) {
        onFailure(exception.message ?: "Не удалось сделать снимок")
    }
}
