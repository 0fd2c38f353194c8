/*
 * Stand-in for androidx.work.OneTimeWorkRequest and its Builder (WorkManager is not served by a
 * registry here): a worker class with its WorkSpec, run once.
 */
package androidx.work

import androidx.work.impl.model.WorkSpec
import java.util.UUID

class OneTimeWorkRequest private constructor(val id: UUID, val workSpec: WorkSpec) {
    class Builder(workerClass: Class<out ListenableWorker>) {
        val id: UUID = UUID.randomUUID()
        var workSpec: WorkSpec = WorkSpec(id.toString(), workerClassName = workerClass.name)

        fun build(): OneTimeWorkRequest = OneTimeWorkRequest(id, workSpec.copy())
    }
}
