// Stand-in for CameraX's CameraXExecutors (androidx.camera.core.impl.utils.executor) under the name
// the code uses.
package executors

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object ExecutorProvider {
    /** Runs each task at once on the calling thread. */
    @JvmStatic
    fun directExecutor(): Executor = Executor { it.run() }

    /** Posts each task to the main thread. */
    @JvmStatic
    fun mainThreadExecutor(): Executor {
        val handler = Handler(Looper.getMainLooper())
        return Executor { handler.post(it) }
    }
}
