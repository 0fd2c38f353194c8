/* Stand-in for androidx.work.NetworkType (WorkManager is not served by a registry here). */
package androidx.work

enum class NetworkType {
    NOT_REQUIRED,
    CONNECTED,
}
