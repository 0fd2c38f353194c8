// Stand-in for the bookkeeping of CameraX's TextureView preview implementation
// (androidx.camera.view.TextureViewImplementation), under the name the code uses: the surface request
// being served, its release future and the request still waiting for a surface.
package preview

import app.dispatch.FeedFilterAction
import futures.SafeFuture

class TextureSurfaceHolder {
    @JvmField
    var pendingSurface: AutoCloseable? = null
    @JvmField
    var releaseFuture: SafeFuture? = null
    @JvmField
    var surfaceRequest: FeedFilterAction? = null
}
