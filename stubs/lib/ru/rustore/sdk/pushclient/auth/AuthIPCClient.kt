/*
 * Stand-in for the RuStore push SDK's AuthIPCClient and AuthIPCClientImpl (the SDK is not served
 * by a registry here): the auth side of the IPC with the host's push service, which tells whether
 * the host's user is signed in and hands out an intermediate token.
 */
package ru.rustore.sdk.pushclient.auth

import android.content.Context
import core.HostInfo
import core.PushLogger
import ru.rustore.sdk.pushclient.callback.NoHostToBindCallback
import ru.rustore.sdk.pushclient.host.PushHostService
import ru.rustore.sdk.pushclient.host.callHost

interface AuthIPCClient {
    /** The preferred hosts that are on the device. */
    fun hosts(): List<HostInfo>

    suspend fun isUserAuthorized(): Result<Boolean>

    suspend fun getIntermediateToken(): Result<String>
}

class AuthIPCClientImpl(
    private val context: Context,
    private val preferredHosts: List<HostInfo>,
    logger: PushLogger,
    private val onNoHostToBind: NoHostToBindCallback,
) : AuthIPCClient {
    private val logger = logger.createLogger("AuthIPCClient")

    override fun hosts(): List<HostInfo> = preferredHosts.filter(PushHostService::isInstalled)

    override suspend fun isUserAuthorized(): Result<Boolean> =
        callHost(hosts(), logger, onNoHostToBind::invoke) { PushHostService.isUserAuthorized(it) }

    override suspend fun getIntermediateToken(): Result<String> =
        callHost(hosts(), logger, onNoHostToBind::invoke) {
            PushHostService.issueIntermediateToken(it, context.packageName, testMode = false)
        }
}
