/* Stand-in for androidx.work.ExistingWorkPolicy (WorkManager is not served by a registry here). */
package androidx.work

enum class ExistingWorkPolicy {
    /** Unfinished work under the same unique name is cancelled and the new work takes its place. */
    REPLACE,

    /** Unfinished work under the same unique name stays; the new request is dropped. */
    KEEP,
}
