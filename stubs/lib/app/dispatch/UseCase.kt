// Stand-in for CameraX's UseCase (androidx.camera.core): something bound to a camera.
package app.dispatch

import provider.LifecycleCamera

abstract class UseCase {
    /** The camera this use case is bound to, or null. */
    @Volatile
    var camera: LifecycleCamera? = null
        internal set
}
