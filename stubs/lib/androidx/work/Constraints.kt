/*
 * Stand-in for androidx.work.Constraints (WorkManager is not served by a registry here): what a
 * unit of work needs before it may run. The stand-in's scheduler checks the network requirement.
 */
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import androidx.work.impl.utils.NetworkRequestCompat

class Constraints(
    val requiredNetworkRequestCompat: NetworkRequestCompat,
    val requiredNetworkType: NetworkType = NetworkType.NOT_REQUIRED,
    val requiresCharging: Boolean = false,
    val requiresDeviceIdle: Boolean = false,
    val requiresBatteryNotLow: Boolean = false,
    val requiresStorageNotLow: Boolean = false,
    val contentTriggerUpdateDelayMillis: Long = -1,
    val contentTriggerMaxDelayMillis: Long = -1,
    val contentUriTriggers: Set<ContentUriTrigger> = emptySet(),
) {
    class ContentUriTrigger(val uri: Uri, val isTriggeredForDescendants: Boolean)

    /** Whether the network requirement holds now on this device. */
    fun isNetworkMet(context: Context): Boolean {
        if (requiredNetworkType == NetworkType.NOT_REQUIRED) return true
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo?.isConnected == true
    }

    companion object {
        @JvmField
        val NONE = Constraints(NetworkRequestCompat(null))
    }
}
