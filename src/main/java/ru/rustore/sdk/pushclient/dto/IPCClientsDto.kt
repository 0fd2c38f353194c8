/*
 * Bundles the auth and push IPC clients a PushClientFactory builds, plus a nullable
 * PushClientConfig that SimplePushClientFactory leaves null.
 */
package ru.rustore.sdk.pushclient.dto

import ru.rustore.sdk.pushclient.auth.AuthIPCClient
import ru.rustore.sdk.pushclient.push.PushIPCClient
import ru.rustore.sdk.pushclient.ipc.PushClientConfig

data class IPCClientsDto(
    val authIPCClient: AuthIPCClient,
    val pushIPCClient: PushIPCClient,
    val testPushIPCClient: PushClientConfig?
)
