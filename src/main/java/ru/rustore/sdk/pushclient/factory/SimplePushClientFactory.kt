/*
 * Builds the auth and push IPC client implementations directly, bound to a preferred host list
 * holding only masterHost, and returns no config in the bundle.
 */
package ru.rustore.sdk.pushclient.factory

import android.content.Context
import core.HostInfo
import core.PushLogger
import ru.rustore.sdk.pushclient.auth.AuthIPCClientImpl
import ru.rustore.sdk.pushclient.callback.NoHostToBindCallback
import ru.rustore.sdk.pushclient.dto.IPCClientsDto
import ru.rustore.sdk.pushclient.push.PushIPCClientImpl

class SimplePushClientFactory(
    private val context: Context,
    private val projectId: String,
    private val logger: PushLogger
) : PushClientFactory {

    override fun createClient(masterHost: HostInfo, timeout: Long, onNoHostToBind: NoHostToBindCallback): IPCClientsDto {
        val preferredHosts = listOf(masterHost)
        // Both clients get lambdas that forward to onNoHostToBind; only the push client also
        // receives projectId and the timeout.
        return IPCClientsDto(
            AuthIPCClientImpl(context, preferredHosts, logger) { onNoHostToBind.invoke() },
            PushIPCClientImpl(projectId, context, preferredHosts, logger, { onNoHostToBind.invoke() }, timeout),
            null
        )
    }
}
