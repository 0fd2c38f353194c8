/*
 * Stand-in for androidx.work.impl.Schedulers, under the name the app uses (WorkManager is not
 * served by a registry here): hands every ENQUEUED work that no scheduler has yet to the schedulers.
 */
package scheduling

import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkSpec
import workconfig.WorkConfiguration

object Schedulers {
    @JvmStatic
    fun schedule(configuration: WorkConfiguration, workDatabase: WorkDatabase, schedulers: List<Scheduler>?) {
        if (schedulers.isNullOrEmpty()) return
        val dao = workDatabase.workSpecDao()
        val eligible: List<WorkSpec>
        workDatabase.beginTransaction()
        try {
            eligible = dao.getEligibleWorkForScheduling()
            val now = configuration.clock()
            eligible.forEach { dao.markWorkSpecScheduled(it.id, now) }
            workDatabase.setTransactionSuccessful()
        } finally {
            workDatabase.endTransaction()
        }
        if (eligible.isEmpty()) return
        val specs = eligible.toTypedArray()
        schedulers.forEach { it.schedule(*specs) }
    }
}
