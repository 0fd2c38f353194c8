/*
 * Stand-in for androidx.room.RoomDatabase (Room is not served for this build): the transaction
 * calls over in-memory tables. A transaction holds the database lock; when the outermost one ends
 * without every level marked successful, the tables copied at its start are put back.
 */
package androidx.room

import java.util.ArrayDeque
import java.util.concurrent.locks.ReentrantLock

abstract class RoomDatabase {
    private val lock = ReentrantLock()
    private val successMarks = ArrayDeque<Boolean>()
    private var failed = false
    private var tablesAtStart: Any? = null

    /** A copy of every table, taken when the outermost transaction begins. */
    protected abstract fun copyTables(): Any

    /** Puts back a copy made by [copyTables]. */
    protected abstract fun restoreTables(copy: Any)

    fun beginTransaction() {
        lock.lock()
        if (lock.holdCount == 1) {
            tablesAtStart = copyTables()
            failed = false
        }
        successMarks.push(false)
    }

    fun setTransactionSuccessful() {
        check(lock.isHeldByCurrentThread && successMarks.isNotEmpty()) { "Cannot mark a transaction successful outside a transaction." }
        successMarks.pop()
        successMarks.push(true)
    }

    fun endTransaction() {
        check(lock.isHeldByCurrentThread && successMarks.isNotEmpty()) { "Cannot end a transaction that was not begun." }
        if (!successMarks.pop()) failed = true
        try {
            if (lock.holdCount == 1) {
                if (failed) tablesAtStart?.let { restoreTables(it) }
                tablesAtStart = null
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * Room refuses blocking access from a coroutine that holds a suspending transaction. This
     * stand-in opens no suspending transactions, so a blocking call is always allowed.
     */
    fun assertNotSuspendingTransaction() = Unit

    fun <T> runInTransaction(body: () -> T): T {
        beginTransaction()
        try {
            val result = body()
            setTransactionSuccessful()
            return result
        } finally {
            endTransaction()
        }
    }
}
