// Stand-in for CameraX's Preview.SurfaceProvider (androidx.camera.core), under the name the code
// uses: answers a preview's request for a surface.
package app.dispatch

fun interface SurfaceProvider {
    fun provideSurface(request: FeedFilterAction)
}
