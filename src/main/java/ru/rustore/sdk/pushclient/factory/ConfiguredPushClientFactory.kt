/*
 * Builds the auth and push IPC clients from one shared PushClientConfig holding the project id,
 * context, a one-host preferred list, logger and no-host callback. Both clients are the Test*
 * wrappers, and the config itself goes into the bundle's third slot.
 */
package ru.rustore.sdk.pushclient.factory

import android.content.Context
import core.HostInfo
import core.PushLogger
import ru.rustore.sdk.pushclient.auth.AuthIPCClientImpl
import ru.rustore.sdk.pushclient.callback.NoHostToBindCallback
import ru.rustore.sdk.pushclient.dto.IPCClientsDto
import ru.rustore.sdk.pushclient.ipc.PushClientConfig
import ru.rustore.sdk.pushclient.ipc.TestAuthIPCClient
import ru.rustore.sdk.pushclient.ipc.TestPushClient

class ConfiguredPushClientFactory(
    private val context: Context,
    private val projectId: String,
    private val logger: PushLogger
) : PushClientFactory {

    override fun createClient(masterHost: HostInfo, timeout: Long, onNoHostToBind: NoHostToBindCallback): IPCClientsDto {
        val pushClientConfig = PushClientConfig(projectId, context, listOf(masterHost), logger, onNoHostToBind)
        // The auth wrapper also gets an AuthIPCClientImpl built from that same config's fields, so
        // both share the host list, logger and callback.
        return IPCClientsDto(
            TestAuthIPCClient(
                pushClientConfig,
                AuthIPCClientImpl(
                    pushClientConfig.context,
                    pushClientConfig.preferredHosts,
                    pushClientConfig.logger,
                    pushClientConfig.onNoHostToBind
                )
            ),
            TestPushClient(pushClientConfig),
            pushClientConfig
        )
    }
}
