/*
 * Stand-in for the entry point of the RuStore push SDK, ru.rustore.sdk.pushclient.RuStorePushClient
 * (the SDK is not served by a registry here), reduced to one call: initialise the client and get
 * the device push token.
 */
package ru.rustore.sdk.pushclient

import android.app.Application
import ru.rustore.sdk.core.tasks.OnFailureListener
import ru.rustore.sdk.core.tasks.OnSuccessListener
import ru.rustore.sdk.pushclient.core.PushClientCore
import ru.rustore.sdk.pushclient.provider.AbstractRuStorePushClientParams

object RuStorePushClient {
    /**
     * Initialises the push client for [projectId] with [params] (test mode picks the test clients),
     * then gets the device token in the background: [onSuccess] receives it, [onFailure] the error.
     * A background update of the push host (ArbiterUpdateFallbackWorker) is enqueued as well.
     */
    @JvmStatic
    fun init(
        application: Application,
        projectId: String,
        params: AbstractRuStorePushClientParams,
        onSuccess: OnSuccessListener<in String>,
        onFailure: OnFailureListener,
    ) {
        val core = PushClientCore.init(application, projectId, params)
        core.addTokenListeners(onSuccess, onFailure)
        core.requestToken()
        core.scheduleArbiterFallback()
    }
}
