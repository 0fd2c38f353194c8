// Stand-in for CameraX's ImageCapture use case (androidx.camera.core.ImageCapture), under the name
// the code uses. takePicture submits a still capture to the camera executor (DispatchRunnable
// opcode 2); the stand-in camera writes a generated JPEG to the requested file, and the callback
// hears of it on the given executor.
package app.dispatch

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import cameracontrol.RequestSubmitter
import capture.CaptureCallbackWrapper
import executors.ExecutorProvider
import futures.SafeFuture
import java.util.concurrent.Executor
import provider.CameraProvider

class ImagePicker @JvmOverloads constructor(@JvmField val jpegQuality: Int = 95) : UseCase() {

    fun takePicture(
        outputFileOptions: ImageCapture.OutputFileOptions,
        executor: Executor,
        callback: ImageCapture.OnImageSavedCallback,
    ) {
        // Unbound, the capture goes to the back camera the preview uses, or to a camera of its own.
        val camera = camera ?: CameraProvider.stillCamera()
        val file = outputFileOptions.file
        val options = CaptureOptions(
            CaptureOptions.TEMPLATE_STILL_CAPTURE,
            emptyList(),
            file,
            jpegQuality,
            listOf(CaptureCallbackWrapper(camera.executor, captureLog)),
        )
        val future = SafeFuture.create { completer ->
            camera.executor.execute(DispatchRunnable(RequestSubmitter(camera), options, mapOf("ImageCapture" to file.name), completer, 2))
        }
        future.addListener({
            val error = future.exceptionOrNull()
            if (error == null) {
                executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file))) }
            } else {
                executor.execute {
                    callback.onError(ImageCaptureException(ImageCapture.ERROR_FILE_IO, "Не удалось сохранить снимок: " + error.message, error))
                }
            }
        }, ExecutorProvider.directExecutor())
    }

    private val captureLog = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            CameraLog.debug(TAG, "Still capture completed, frame " + result.frameNumber)
        }

        override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
            CameraLog.debug(TAG, "Still capture failed, reason " + failure.reason)
        }
    }

    private companion object {
        const val TAG = "ImageCapture"
    }
}
