// Stand-in for CameraX's SurfaceRequest (androidx.camera.core), under the name the code uses: a
// camera's request for one preview surface of [resolution]. The camera streams into the surface
// until the request is released; then the surface's release action runs and [releaseFuture]
// completes with the result code.
package app.dispatch

import android.util.Size
import android.view.Surface
import futures.Completer
import futures.SafeFuture
import java.util.concurrent.Executor
import provider.LifecycleCamera
import release.ReleaseAction

class FeedFilterAction(
    @JvmField val resolution: Size,
    private val camera: LifecycleCamera?,
) : AutoCloseable {
    private lateinit var completer: Completer
    @JvmField
    val releaseFuture: SafeFuture = SafeFuture.create { completer = it }
    private var surface: Surface? = null
    private var executor: Executor? = null
    private var action: ReleaseAction? = null
    private var closed = false

    /** The provided surface, or null before provideSurface. */
    val providedSurface: Surface? get() = synchronized(this) { surface }

    fun provideSurface(surface: Surface, executor: Executor, action: ReleaseAction) {
        val code = synchronized(this) {
            when {
                this.surface != null -> RESULT_SURFACE_ALREADY_PROVIDED
                closed -> RESULT_WILL_NOT_PROVIDE_SURFACE
                else -> {
                    this.surface = surface
                    this.executor = executor
                    this.action = action
                    null
                }
            }
        }
        if (code != null) {
            executor.execute { action.accept(code) }
            return
        }
        camera?.onSurfaceProvided(this, surface)
    }

    /** The requester no longer wants a surface; one already provided stays in use until release. */
    override fun close() {
        val unused = synchronized(this) {
            closed = true
            surface == null
        }
        if (unused) completer.set(RESULT_WILL_NOT_PROVIDE_SURFACE)
    }

    /** The camera is done with the surface: its release action runs and releaseFuture completes. */
    fun release() {
        val (action, executor) = synchronized(this) {
            closed = true
            (action to executor).also { action = null }
        }
        if (action != null && executor != null) {
            executor.execute { action.accept(RESULT_SURFACE_USED_SUCCESSFULLY) }
            completer.set(RESULT_SURFACE_USED_SUCCESSFULLY)
        } else {
            completer.set(RESULT_WILL_NOT_PROVIDE_SURFACE)
        }
    }

    companion object {
        const val RESULT_SURFACE_USED_SUCCESSFULLY = 0
        const val RESULT_REQUEST_CANCELLED = 1
        const val RESULT_INVALID_SURFACE = 2
        const val RESULT_SURFACE_ALREADY_PROVIDED = 3
        const val RESULT_WILL_NOT_PROVIDE_SURFACE = 4
    }
}
