/*
 * Holds one cached thread pool whose threads are named by IoThreadFactory, numbered from zero for
 * each executor instance.
 */
package app.tracer.io

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class TracerIoExecutor(
    libraryPackageName: String,
) {
    /**
     * A cached pool reuses idle threads and has no thread limit, so only newly created threads
     * take the next number.
     */
    val executor: Executor =
        Executors.newCachedThreadPool(
            IoThreadFactory(
                AtomicInteger(0),
                libraryPackageName,
            )
        )
}
