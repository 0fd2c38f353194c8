// Stand-in for the parts of CameraX's androidx.camera.core.ImageCapture that the app calls (CameraX
// is not on Maven Central): the output file options, the saved callback and its results. The use
// case itself is app.dispatch.ImagePicker.
package androidx.camera.core

import android.net.Uri
import java.io.File

class ImageCapture private constructor() {
    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build(): OutputFileOptions = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)

        fun onError(exception: ImageCaptureException)
    }

    companion object {
        const val ERROR_UNKNOWN = 0
        const val ERROR_FILE_IO = 1
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)
