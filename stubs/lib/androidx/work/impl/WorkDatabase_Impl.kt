/*
 * Stand-in for androidx.work.impl.WorkDatabase_Impl, the Room-generated WorkDatabase (WorkManager
 * is not served by a registry here): its tables live in memory for the life of the process.
 */
package androidx.work.impl

import androidx.work.Data
import androidx.work.impl.model.WorkProgressDao_Impl
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.model.WorkSpecDao

class WorkDatabase_Impl : WorkDatabase() {
    private val specs = LinkedHashMap<String, WorkSpec>()
    private val names = HashMap<String, String>()
    private val progress = HashMap<String, Data>()

    private val workSpecDao = WorkSpecDao(this, specs, names)
    private val workProgressDao = WorkProgressDao_Impl(this, progress)

    override fun workSpecDao(): WorkSpecDao = workSpecDao

    override fun workProgressDao(): WorkProgressDao_Impl = workProgressDao

    private class Tables(
        val specs: Map<String, WorkSpec>,
        val names: Map<String, String>,
        val progress: Map<String, Data>,
    )

    override fun copyTables(): Any =
        Tables(specs.mapValues { it.value.copy() }, HashMap(names), HashMap(progress))

    override fun restoreTables(copy: Any) {
        copy as Tables
        specs.clear(); specs.putAll(copy.specs)
        names.clear(); names.putAll(copy.names)
        progress.clear(); progress.putAll(copy.progress)
    }
}
