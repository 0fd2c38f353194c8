/* Stand-in for androidx.work.impl.WorkDatabase (WorkManager is not served by a registry here): WorkManager's database of work specs and progress. */
package androidx.work.impl

import androidx.room.RoomDatabase
import androidx.work.impl.model.WorkProgressDao_Impl
import androidx.work.impl.model.WorkSpecDao

abstract class WorkDatabase : RoomDatabase() {
    abstract fun workSpecDao(): WorkSpecDao

    abstract fun workProgressDao(): WorkProgressDao_Impl
}
