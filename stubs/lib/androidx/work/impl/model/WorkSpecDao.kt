/*
 * Stand-in for androidx.work.impl.model.WorkSpecDao (WorkManager is not served by a registry
 * here): the work-spec table and the unique names, in memory. Rows go in and out as copies.
 */
package androidx.work.impl.model

import androidx.room.RoomDatabase
import androidx.work.WorkInfo

class WorkSpecDao internal constructor(
    private val db: RoomDatabase,
    private val specs: MutableMap<String, WorkSpec>,
    private val names: MutableMap<String, String>,
) {
    fun getWorkSpec(id: String): WorkSpec? = db.runInTransaction { specs[id]?.copy() }

    fun insertWorkSpec(workSpec: WorkSpec, uniqueName: String?) = db.runInTransaction {
        specs[workSpec.id] = workSpec.copy()
        if (uniqueName != null) names[workSpec.id] = uniqueName
    }

    fun updateWorkSpec(workSpec: WorkSpec) = db.runInTransaction {
        check(workSpec.id in specs) { "No WorkSpec ${workSpec.id}" }
        specs[workSpec.id] = workSpec.copy()
    }

    /** Unfinished work enqueued under [name], oldest first. */
    fun getUnfinishedWorkWithName(name: String): List<WorkSpec> = db.runInTransaction {
        specs.values.filter { names[it.id] == name && !it.state.isFinished }.map { it.copy() }
    }

    /** ENQUEUED work that no scheduler was given yet. */
    fun getEligibleWorkForScheduling(): List<WorkSpec> = db.runInTransaction {
        specs.values.filter { it.state == WorkInfo.State.ENQUEUED && it.scheduleRequestedAt == WorkSpec.SCHEDULE_NOT_REQUESTED_YET }
            .map { it.copy() }
    }

    fun markWorkSpecScheduled(id: String, startTime: Long) = db.runInTransaction {
        specs[id]?.scheduleRequestedAt = startTime
    }
}
