// Stand-in for CameraX's Preview use case (androidx.camera.core), under the name the code uses: once
// bound, its camera asks the surface provider for a surface on [surfaceExecutor].
package app.dispatch

import android.os.Handler
import android.os.Looper
import android.util.Size
import config.OptionsConfig
import java.util.concurrent.Executor

class PreviewUseCase(@JvmField val config: OptionsConfig) : UseCase() {
    @JvmField
    var surfaceExecutor: Executor = DEFAULT_EXECUTOR
    private var provider: SurfaceProvider? = null

    val resolution: Size get() = config.retrieve(OptionsConfig.OPTION_TARGET_RESOLUTION) as Size? ?: DEFAULT_RESOLUTION

    fun getSurfaceProvider(): SurfaceProvider? = provider

    /** A bound preview asks the new provider for a surface at once. */
    fun setSurfaceProvider(provider: SurfaceProvider?) {
        this.provider = provider
        camera?.requestSurface(this)
    }

    companion object {
        /** The main thread, as in CameraX. */
        @JvmField
        val DEFAULT_EXECUTOR: Executor = Executor { Handler(Looper.getMainLooper()).post(it) }

        @JvmField
        val DEFAULT_RESOLUTION = Size(640, 480)
    }
}
