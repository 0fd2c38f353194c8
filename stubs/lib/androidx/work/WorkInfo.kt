/*
 * Stand-in for androidx.work.WorkInfo (WorkManager is not served by a registry here): only the
 * lifecycle states of a unit of work.
 */
package androidx.work

class WorkInfo private constructor() {
    enum class State {
        ENQUEUED,
        RUNNING,
        SUCCEEDED,
        FAILED,
        BLOCKED,
        CANCELLED;

        val isFinished: Boolean get() = this == SUCCEEDED || this == FAILED || this == CANCELLED
    }
}
