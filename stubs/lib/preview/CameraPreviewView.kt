// Stand-in for CameraX's PreviewView (androidx.camera.view.PreviewView), under the name the code
// uses. Its surface provider hands each request a SurfaceTexture surface (ServiceCallbacks' preview
// variant) and, when the camera releases it, clears its holder on the main thread (DispatchRunnable
// opcode 4). The stand-in camera draws no frames, so the view itself shows nothing.
package preview

import android.content.Context
import android.widget.FrameLayout
import app.dispatch.DispatchRunnable
import app.dispatch.ServiceCallbacks
import app.dispatch.SurfaceProvider
import executors.ExecutorProvider

class CameraPreviewView(context: Context) : FrameLayout(context) {
    @JvmField
    val holder = TextureSurfaceHolder()

    private val provider = SurfaceProvider { request ->
        // A request still waiting for its surface is replaced by the new one.
        holder.pendingSurface?.close()
        holder.pendingSurface = null
        holder.surfaceRequest = request
        ServiceCallbacks(this).provideSurface(request)
        val surface = request.providedSurface
        if (surface == null) {
            holder.pendingSurface = request
        } else {
            val future = request.releaseFuture
            holder.releaseFuture = future
            future.addListener(DispatchRunnable(holder, surface, future, request, 4), ExecutorProvider.mainThreadExecutor())
        }
    }

    fun getSurfaceProvider(): SurfaceProvider = provider
}
