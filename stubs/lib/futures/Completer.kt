// Stand-in for androidx.concurrent.futures.CallbackToFutureAdapter.Completer, under the name the
// code uses: sets the value or the error of its SafeFuture, once.
package futures

class Completer internal constructor(private val future: SafeFuture) {
    fun set(value: Any?): Boolean = future.complete(value, null)

    fun setException(t: Throwable): Boolean = future.complete(null, t)
}
