// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle), under the name the code
// uses. One provider per process; getInstance completes at once. It binds use cases to one stand-in
// LifecycleCamera per lifecycle owner and lens; there is no device, so no CameraX runtime has to
// start, and the operating mode lives in the coordinator as in CameraX (0 unset, 1 single,
// 2 concurrent).
package provider

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.dispatch.CameraChooser
import app.dispatch.UseCase
import future.ProviderFuture
import futures.Completer

class CameraProvider private constructor() {
    @JvmField
    val lifecycleCameras = LifecycleCameras()
    @JvmField
    val cameraRuntime: CameraRuntime? = CameraRuntime()

    /** Binds the non-null [useCases] to the camera of [owner] and [selector]; each may be bound to one camera only. */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraChooser, vararg useCases: UseCase?): LifecycleCamera {
        val camera = lifecycleCameras.cameraFor(owner, selector)
        for (useCase in useCases) {
            if (useCase == null) continue
            val bound = useCase.camera
            check(bound == null || bound === camera) { "Use case $useCase already bound to a different lifecycle." }
            camera.attach(useCase)
        }
        return camera
    }

    fun unbindAll() = lifecycleCameras.unbindAll()

    /** The cameras by lifecycle owner and lens (CameraX's LifecycleCameraRepository). */
    class LifecycleCameras {
        private val cameras = LinkedHashMap<Pair<LifecycleOwner?, Int>, LifecycleCamera>()

        @Synchronized
        fun cameraFor(owner: LifecycleOwner?, selector: CameraChooser): LifecycleCamera =
            cameras.getOrPut(owner to selector.lensFacing) { LifecycleCamera(owner, selector) }

        /** A camera of [lensFacing] with use cases bound, if any. */
        @Synchronized
        fun boundCamera(lensFacing: Int): LifecycleCamera? =
            cameras.values.firstOrNull { it.selector.lensFacing == lensFacing && it.isBound }

        /** Detaches every use case; a preview's surface is released. */
        fun unbindAll() {
            synchronized(this) { cameras.values.toList() }.forEach { it.detachAll() }
        }
    }

    /** The CameraX instance: its camera factory. */
    class CameraRuntime {
        @JvmField
        var factory: CameraFactory? = CameraFactory()
    }

    class CameraFactory {
        @JvmField
        val coordinator = CameraCoordinator()
    }

    class CameraCoordinator {
        @Volatile
        @JvmField
        var operatingMode = 0
    }

    companion object {
        private val instance by lazy { CameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ProviderFuture {
            val future = ProviderFuture()
            Completer(future).set(instance)
            return future
        }

        @JvmStatic
        fun setOperatingMode(provider: CameraProvider, mode: Int) {
            provider.cameraRuntime?.factory?.coordinator?.operatingMode = mode
        }

        /** The back camera a preview is bound to, or else one of its own, for a capture that is not bound. */
        @JvmStatic
        fun stillCamera(): LifecycleCamera =
            instance.lifecycleCameras.boundCamera(CameraChooser.LENS_FACING_BACK)
                ?: instance.lifecycleCameras.cameraFor(null, CameraChooser.DEFAULT_BACK_CAMERA)
    }
}
