/* Stand-in for the RuStore push SDK's BaseClientAnalyticsRepository (the SDK is not served by a registry here): the parameters every analytics event carries (app, version, device, client id). */
package ru.rustore.sdk.pushclient.repository

import android.content.Context
import android.os.Build
import clientid.ClientIdCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BaseClientAnalyticsRepository(
    private val context: Context,
    private val clientIdCallback: ClientIdCallback?,
) {
    suspend fun getParams(): Map<String, String> = withContext(Dispatchers.IO) {
        buildMap {
            put("package", context.packageName)
            runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
                .getOrNull()?.let { put("app_version", it) }
            put("os_api", Build.VERSION.SDK_INT.toString())
            put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            clientIdCallback?.getClientId()?.let { put("client_id", it) }
        }
    }
}
