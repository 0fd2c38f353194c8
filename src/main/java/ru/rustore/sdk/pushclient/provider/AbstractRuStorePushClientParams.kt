/*
 * Declares the optional settings for a push client, each with a default that a subclass may
 * override; only context must be supplied.
 */
package ru.rustore.sdk.pushclient.provider

import android.content.Context
import clientid.ClientIdCallback
import core.HostInfo
import ru.rustore.sdk.pushclient.common.logger.DefaultLogger
import ru.rustore.sdk.pushclient.common.logger.Logger

abstract class AbstractRuStorePushClientParams(val context: Context) {

    open val clientIdCallback: ClientIdCallback?
        get() = null

    open val internalConfig: Map<String, Any>?
        get() = null

    /**
     * A new DefaultLogger tagged "RuStorePushClient" is created on each read unless a subclass
     * overrides this.
     */
    open val logger: Logger
        get() = DefaultLogger("RuStorePushClient")

    open val providers: List<HostInfo>?
        get() = null

    open val testModeEnabled: Boolean
        get() = false
}
