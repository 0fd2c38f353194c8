// Stand-in for Guava's ListenableFuture as CameraX makes it (androidx.concurrent.futures
// CallbackToFutureAdapter.getFuture), under the name the code uses: a value or an error set once
// through a Completer, with listeners run on their executors when it is set.
package futures

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

open class SafeFuture {
    private val latch = CountDownLatch(1)
    private val listeners = ArrayList<Pair<Runnable, Executor>>()
    private var value: Any? = null
    private var error: Throwable? = null

    val isDone: Boolean get() = latch.count == 0L

    /** Waits for the value; an error set through the completer comes as ExecutionException. */
    fun get(): Any? {
        latch.await()
        error?.let { throw ExecutionException(it) }
        return value
    }

    /** The error once done with one, else null. */
    fun exceptionOrNull(): Throwable? = if (isDone) error else null

    fun addListener(listener: Runnable, executor: Executor) {
        synchronized(listeners) {
            if (!isDone) {
                listeners += listener to executor
                return
            }
        }
        executor.execute(listener)
    }

    internal fun complete(result: Any?, failure: Throwable?): Boolean {
        val toRun: List<Pair<Runnable, Executor>>
        synchronized(listeners) {
            if (isDone) return false
            value = result
            error = failure
            latch.countDown()
            toRun = listeners.toList()
            listeners.clear()
        }
        toRun.forEach { (listener, executor) -> executor.execute(listener) }
        return true
    }

    companion object {
        /** Makes a future and hands its completer to [attach], as CallbackToFutureAdapter.getFuture does. */
        @JvmStatic
        fun create(attach: (Completer) -> Unit): SafeFuture {
            val future = SafeFuture()
            try {
                attach(Completer(future))
            } catch (e: Exception) {
                future.complete(null, e)
            }
            return future
        }
    }
}
