// Stand-in for CameraX's CameraSelector (androidx.camera.core), under the name the code uses.
package app.dispatch

class CameraChooser(@JvmField val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1

        @JvmField
        val DEFAULT_BACK_CAMERA = CameraChooser(LENS_FACING_BACK)
    }
}
