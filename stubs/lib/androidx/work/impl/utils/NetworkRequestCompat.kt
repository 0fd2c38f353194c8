/* Stand-in for androidx.work.impl.utils.NetworkRequestCompat (WorkManager is not served by a registry here): an optional platform NetworkRequest. */
package androidx.work.impl.utils

import android.net.NetworkRequest

class NetworkRequestCompat(val wrapped: Any? = null) {
    val networkRequest: NetworkRequest? get() = wrapped as NetworkRequest?
}
