// Stand-in for androidx.activity.result (not served by any registry): launchers, callbacks and the
// two contracts the app uses. Results arrive through Activity.onActivityResult.
package androidx.activity.result

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
