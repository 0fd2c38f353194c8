/*
 * Stand-in for androidx.work.CoroutineWorker (WorkManager is not served by a registry here): a
 * worker whose suspending doWork runs on Dispatchers.Default and is cancelled when the work stops.
 */
package androidx.work

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {
    private val job = Job()

    open val coroutineContext: CoroutineDispatcher get() = Dispatchers.Default

    abstract suspend fun doWork(): Result

    /** Reports progress and waits until it is stored (or ignored, when the work is not RUNNING). */
    suspend fun setProgress(data: Data) {
        setProgressAsync(data).await()
    }

    final override fun startWork(): Result {
        val context = coroutineContext + job
        return runBlocking { withContext(context) { doWork() } }
    }

    final override fun onStopped() {
        job.cancel()
    }
}
