/* Stand-in for androidx.work.impl.utils.NetworkRequestCompat (WorkManager is not served by a registry here): a network request beside the NetworkType. */
package androidx.work.impl.utils

/** [wrapped] is a platform NetworkRequest, or null when the network type alone says what is needed. */
class NetworkRequestCompat(val wrapped: Any? = null)
