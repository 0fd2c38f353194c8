// Stand-in for CameraX's trace and thread helpers (androidx.camera.core.impl.utils TraceCompat and
// Threads), under the name the code uses.
package util

import android.os.Looper

object TraceUtil {
    /** Trace section names are limited to 127 characters. */
    @JvmStatic
    fun sectionName(name: String): String = if (name.length <= 127) name else name.substring(0, 127)

    @JvmStatic
    fun checkMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
    }
}
