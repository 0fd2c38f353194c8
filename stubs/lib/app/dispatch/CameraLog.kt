// Stand-in for CameraX's Logger (androidx.camera.core.Logger), under the name the code uses.
package app.dispatch

import android.util.Log

object CameraLog {
    @JvmStatic
    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
