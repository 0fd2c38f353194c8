/*
 * Stand-in for androidx.work.ListenableWorker and ListenableWorker.Result (WorkManager is not
 * served by a registry here). startWork runs on WorkManager's background executor and returns the
 * result directly (the real one returns a future of it).
 */
package androidx.work

import android.content.Context
import java.util.UUID
import java.util.concurrent.CompletableFuture

abstract class ListenableWorker(
    val applicationContext: Context,
    private val workerParams: WorkerParameters,
) {
    val id: UUID get() = workerParams.id
    val runAttemptCount: Int get() = workerParams.runAttemptCount

    /** Reports progress; it is kept only while this work is RUNNING. */
    fun setProgressAsync(data: Data): CompletableFuture<Void?> =
        workerParams.progressUpdater.updateProgress(applicationContext, id, data)

    abstract fun startWork(): Result

    /** Called by WorkManager when the work is cancelled or replaced while it runs. */
    fun stop() {
        onStopped()
    }

    open fun onStopped() {}

    abstract class Result internal constructor() {
        abstract val outputData: Data

        class Success(override val outputData: Data = Data.EMPTY) : Result() {
            override fun toString() = "Success {$outputData}"
        }

        class Retry : Result() {
            override val outputData: Data get() = Data.EMPTY
            override fun toString() = "Retry"
        }

        class Failure(override val outputData: Data = Data.EMPTY) : Result() {
            override fun toString() = "Failure {$outputData}"
        }

        companion object {
            @JvmStatic
            fun success(): Result = Success()

            @JvmStatic
            fun success(outputData: Data): Result = Success(outputData)

            @JvmStatic
            fun retry(): Result = Retry()

            @JvmStatic
            fun failure(): Result = Failure()
        }
    }
}
