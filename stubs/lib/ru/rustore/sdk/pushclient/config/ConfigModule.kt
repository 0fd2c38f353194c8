/* Stand-in for the RuStore push SDK's ConfigModule (the SDK is not served by a registry here): holds the configuration the SDK was initialised with. */
package ru.rustore.sdk.pushclient.config

import android.app.Application
import ru.rustore.sdk.pushclient.provider.AbstractRuStorePushClientParams

class PushConfig(
    val application: Application,
    val projectId: String,
    val params: AbstractRuStorePushClientParams,
)

object ConfigModule {
    /** Null until [init]. */
    @Volatile
    var pushConfig: PushConfig? = null
        private set

    fun init(config: PushConfig) {
        pushConfig = config
    }
}
