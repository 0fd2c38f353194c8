// Stand-in for CameraX's Preview.Builder (androidx.camera.core), under the name the code uses: the
// options of a new preview. [captureType] is CameraX's capture type as its ordinal plus one
// (2 = PREVIEW).
package app.dispatch

import config.MutableOptions
import config.OptionsConfig

class PreviewBuilder(captureType: Int) {
    @JvmField
    val options: MutableOptions = MutableOptions()
        .insert(OptionsConfig.OPTION_CAPTURE_TYPE, captureType)
        .insert(OptionsConfig.OPTION_TARGET_NAME, "Preview-" + System.identityHashCode(this))
}
