/*
 * Stand-in for androidx.work.impl.model.WorkProgressDao_Impl, the Room-generated progress DAO
 * (WorkManager is not served by a registry here): the progress table, in memory, with the
 * generated class's database and insertion adapter fields.
 */
package androidx.work.impl.model

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.work.Data

class WorkProgressDao_Impl internal constructor(
    @JvmField val __db: RoomDatabase,
    private val progress: MutableMap<String, Data>,
) {
    @JvmField
    val __insertionAdapterOfWorkProgress: EntityInsertionAdapter<WorkProgress> =
        object : EntityInsertionAdapter<WorkProgress>(__db) {
            override fun write(entity: WorkProgress) {
                progress[entity.workSpecId] = entity.progress
            }
        }

    fun delete(workSpecId: String) {
        __db.runInTransaction { progress.remove(workSpecId) }
    }
}
