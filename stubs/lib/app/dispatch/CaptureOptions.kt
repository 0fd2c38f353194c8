// Stand-in for CameraX's CaptureConfig (androidx.camera.core.impl), under the name the code uses: one
// request to the camera. A still capture names the [outputFile] its JPEG goes to.
package app.dispatch

import android.view.Surface
import capture.CaptureCallbackWrapper
import java.io.File

class CaptureOptions(
    @JvmField val template: Int,
    @JvmField val surfaces: List<Surface>,
    @JvmField val outputFile: File?,
    @JvmField val jpegQuality: Int,
    @JvmField val callbacks: List<CaptureCallbackWrapper>,
) {
    companion object {
        /** android.hardware.camera2.CameraDevice's template numbers. */
        const val TEMPLATE_PREVIEW = 1
        const val TEMPLATE_STILL_CAPTURE = 2
    }
}
