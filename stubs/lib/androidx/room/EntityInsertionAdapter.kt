/*
 * Stand-in for androidx.room.EntityInsertionAdapter (Room is not served for this build): inserts
 * (or replaces) one row of an in-memory table inside the database's transaction.
 */
package androidx.room

abstract class EntityInsertionAdapter<T>(private val database: RoomDatabase) {
    /** Writes [entity] into its table. */
    protected abstract fun write(entity: T)

    fun insert(entity: T) {
        database.runInTransaction { write(entity) }
    }
}
