/* Stand-in for the RuStore push SDK's PushClientFactory (the SDK is not served by a registry here): builds the auth and push IPC clients bound to one host. */
package ru.rustore.sdk.pushclient.factory

import core.HostInfo
import ru.rustore.sdk.pushclient.callback.NoHostToBindCallback
import ru.rustore.sdk.pushclient.dto.IPCClientsDto

interface PushClientFactory {
    fun createClient(masterHost: HostInfo, timeout: Long, onNoHostToBind: NoHostToBindCallback): IPCClientsDto
}
