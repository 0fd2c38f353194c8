// Stand-in for CameraX's PreviewConfig over an OptionsBundle (androidx.camera.core.impl), under the
// name the code uses: the fixed options a use case is built from.
package config

class OptionsConfig(options: MutableOptions) {
    private val options = MutableOptions.from(options)

    fun retrieve(name: String): Any? = options.retrieve(name)

    fun contains(name: String): Boolean = options.contains(name)

    companion object {
        const val OPTION_CAPTURE_TYPE = "camerax.core.useCase.captureType"
        const val OPTION_TARGET_NAME = "camerax.core.target.name"
        const val OPTION_TARGET_RESOLUTION = "camerax.core.imageOutput.targetResolution"
        const val OPTION_TARGET_ASPECT_RATIO = "camerax.core.imageOutput.targetAspectRatio"
    }
}
