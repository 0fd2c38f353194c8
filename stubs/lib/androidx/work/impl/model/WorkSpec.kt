/*
 * Stand-in for androidx.work.impl.model.WorkSpec (WorkManager is not served by a registry here):
 * the stored row of one unit of work.
 */
package androidx.work.impl.model

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.WorkInfo

data class WorkSpec(
    @JvmField val id: String,
    @JvmField var state: WorkInfo.State = WorkInfo.State.ENQUEUED,
    @JvmField val workerClassName: String,
    @JvmField var input: Data = Data.EMPTY,
    @JvmField var output: Data = Data.EMPTY,
    @JvmField var initialDelay: Long = 0,
    @JvmField var constraints: Constraints = Constraints.NONE,
    @JvmField var runAttemptCount: Int = 0,
    @JvmField var backoffDelayDuration: Long = DEFAULT_BACKOFF_DELAY_MILLIS,
    @JvmField var lastEnqueueTime: Long = -1,
    @JvmField var scheduleRequestedAt: Long = SCHEDULE_NOT_REQUESTED_YET,
    @JvmField var generation: Int = 0,
) {
    /** When the work may next run: after the initial delay, or after an exponential back-off once it asked to be retried. */
    fun calculateNextRunTime(): Long =
        if (runAttemptCount > 0) {
            val backoff = backoffDelayDuration * (1L shl (runAttemptCount - 1).coerceAtMost(20))
            lastEnqueueTime + backoff.coerceAtMost(MAX_BACKOFF_MILLIS)
        } else {
            lastEnqueueTime + initialDelay
        }

    companion object {
        const val SCHEDULE_NOT_REQUESTED_YET = -1L
        const val DEFAULT_BACKOFF_DELAY_MILLIS = 30_000L
        const val MAX_BACKOFF_MILLIS = 5 * 60 * 60 * 1000L
    }
}
