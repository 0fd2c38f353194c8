/* Stand-in for androidx.work.impl.Scheduler, under the name the app uses (WorkManager is not served by a registry here): what runs enqueued work when it is due. */
package scheduling

import androidx.work.impl.model.WorkSpec

interface Scheduler {
    fun schedule(vararg workSpecs: WorkSpec)

    /** Forgets [workSpecId]: a pending start is dropped and a running work is stopped. */
    fun cancel(workSpecId: String)
}
