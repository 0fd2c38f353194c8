/*
 * Stand-in for androidx.work.WorkManager (WorkManager is not served by a registry here); the
 * implementation is androidx.work.impl.WorkManagerImpl.
 */
package androidx.work

abstract class WorkManager {
    /** Enqueues [work] under [uniqueWorkName]; [existingWorkPolicy] says what happens to unfinished work of that name. */
    abstract fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, work: OneTimeWorkRequest)
}
