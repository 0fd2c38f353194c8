// Stand-in for the surface-release listener that CameraX's preview implementations hand to
// SurfaceRequest.provideSurface (a Consumer<SurfaceRequest.Result>), under the name the code uses.
package release

import android.graphics.SurfaceTexture
import android.view.Surface

/**
 * Runs once the camera is done with [surface]: kind 0 releases the surface and its [texture];
 * any other kind keeps the texture for the next surface.
 */
class ReleaseAction(
    @JvmField val surface: Surface,
    @JvmField val kind: Int,
    @JvmField val texture: SurfaceTexture,
) {
    fun accept(resultCode: Int) {
        surface.release()
        if (kind == 0) texture.release()
    }
}
