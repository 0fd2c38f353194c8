// Stand-in for androidx.activity.result.ActivityResultCallback<Boolean> (a permission result) under
// the name the code uses.
package result

fun interface ResultCallback {
    fun onFlagChanged(o1: Any?)
}
