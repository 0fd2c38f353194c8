/*
 * Builds threads whose names join a fixed prefix, the given package name and a counter shared by
 * every thread this factory creates.
 */
package app.tracer.io

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class IoThreadFactory(
    private val tidCounter: AtomicInteger,
    private val libraryPackageName: String,
) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread {
        // getAndIncrement returns the old value, so with package name x the first thread is
        // tracer-io-x-0, then tracer-io-x-1.
        return Thread(runnable, "tracer-io-$libraryPackageName-${tidCounter.getAndIncrement()}")
    }
}
