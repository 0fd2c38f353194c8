// Stand-in for CameraX's camera2 capture-callback executor wrapper (CameraCaptureSessionCompat's
// CaptureCallbackExecutorWrapper), under the name the code uses: each camera callback is handed to
// [callback] on [executor], as a DispatchRunnable (opcodes 6, 7, 8).
package capture

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import app.dispatch.DispatchRunnable
import java.util.concurrent.Executor

class CaptureCallbackWrapper(
    private val executor: Executor,
    @JvmField val callback: CameraCaptureSession.CaptureCallback,
) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        executor.execute(DispatchRunnable(this, session, request, result, 6))
    }

    override fun onCaptureProgressed(session: CameraCaptureSession, request: CaptureRequest, partialResult: CaptureResult) {
        executor.execute(DispatchRunnable(this, session, request, partialResult, 7))
    }

    override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
        executor.execute(DispatchRunnable(this, session, request, failure, 8))
    }
}
