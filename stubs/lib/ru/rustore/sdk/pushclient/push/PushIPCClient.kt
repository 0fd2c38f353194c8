/*
 * Stand-in for the RuStore push SDK's PushIPCClient and PushIPCClientImpl (the SDK is not served
 * by a registry here): the push side of the IPC with the host's push service, which registers the
 * app's project for pushes with an intermediate token, within a timeout.
 */
package ru.rustore.sdk.pushclient.push

import android.content.Context
import core.HostInfo
import core.PushLogger
import ru.rustore.sdk.pushclient.host.PushHostService
import ru.rustore.sdk.pushclient.host.callHost

interface PushIPCClient {
    suspend fun registerForPushes(token: String): Result<Unit>
}

class PushIPCClientImpl(
    private val projectId: String,
    private val context: Context,
    private val preferredHosts: List<HostInfo>,
    logger: PushLogger,
    private val onNoHostToBind: () -> Unit,
    private val timeout: Long,
) : PushIPCClient {
    private val logger = logger.createLogger("PushIPCClient")

    override suspend fun registerForPushes(token: String): Result<Unit> =
        callHost(preferredHosts.filter(PushHostService::isInstalled), logger, onNoHostToBind, timeout) {
            PushHostService.register(it, projectId, context.packageName, token, testMode = false)
        }
}
