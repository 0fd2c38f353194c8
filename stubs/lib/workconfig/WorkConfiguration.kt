/* Stand-in for androidx.work.Configuration, under the name the app uses (WorkManager is not served by a registry here): the executors, clock and log level of WorkManager. */
package workconfig

import android.util.Log
import java.util.concurrent.Executor

class WorkConfiguration(
    /** Runs the workers. */
    val executor: Executor,
    /** Runs WorkManager's own bookkeeping (enqueueing, progress, rescheduling), one task at a time. */
    val taskExecutor: Executor,
    val minimumLoggingLevel: Int = Log.INFO,
    val clock: () -> Long = System::currentTimeMillis,
)
