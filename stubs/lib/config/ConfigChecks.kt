// Stand-in for CameraX's output-config check (ImageOutputConfig.validateConfig), under the name the
// code uses.
package config

object ConfigChecks {
    /** A target resolution and a target aspect ratio exclude each other. */
    @JvmStatic
    fun validate(config: OptionsConfig) {
        require(
            !(config.contains(OptionsConfig.OPTION_TARGET_RESOLUTION) && config.contains(OptionsConfig.OPTION_TARGET_ASPECT_RATIO))
        ) { "Cannot use both setTargetResolution and setTargetAspectRatio on the same config." }
    }
}
