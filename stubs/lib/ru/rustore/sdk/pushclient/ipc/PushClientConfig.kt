/*
 * Stand-in for the RuStore push SDK's PushClientConfig (the SDK is not served by a registry here):
 * the test-mode client. It talks to the host's push service in test mode, which issues tokens
 * without a signed-in host user.
 */
package ru.rustore.sdk.pushclient.ipc

import android.content.Context
import core.HostInfo
import core.PushLogger
import ru.rustore.sdk.pushclient.callback.NoHostToBindCallback
import ru.rustore.sdk.pushclient.host.PushHostService
import ru.rustore.sdk.pushclient.host.callHost

class PushClientConfig(
    val projectId: String,
    val context: Context,
    val preferredHosts: List<HostInfo>,
    val logger: PushLogger,
    val onNoHostToBind: NoHostToBindCallback,
) {
    private val testLogger = logger.createLogger("TestPushClient")

    fun hosts(): List<HostInfo> = preferredHosts.filter(PushHostService::isInstalled)

    suspend fun getIntermediateToken(): Result<String> =
        callHost(hosts(), testLogger, onNoHostToBind::invoke) {
            PushHostService.issueIntermediateToken(it, context.packageName, testMode = true)
        }

    suspend fun registerForPushes(token: String): Result<Unit> =
        callHost(hosts(), testLogger, onNoHostToBind::invoke) {
            PushHostService.register(it, projectId, context.packageName, token, testMode = true)
        }
}
