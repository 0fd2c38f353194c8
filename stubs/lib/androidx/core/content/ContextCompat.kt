// Stand-in for androidx.core.content.ContextCompat (androidx.core is not on Maven Central): only
// getMainExecutor, which posts to the context's main looper.
package androidx.core.content

import android.content.Context
import android.os.Handler
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

object ContextCompat {
    @JvmStatic
    fun getMainExecutor(context: Context): Executor {
        val handler = Handler(context.mainLooper)
        return Executor { if (!handler.post(it)) throw RejectedExecutionException("$handler is shutting down") }
    }
}
