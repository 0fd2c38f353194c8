/*
 * Pairs an auth IPC client and a push IPC client, without IPCClientsDto's nullable config.
 */
package ru.rustore.sdk.pushclient.dto

import ru.rustore.sdk.pushclient.auth.AuthIPCClient
import ru.rustore.sdk.pushclient.push.PushIPCClient

data class SubscribeIPCClientsDto(
    val authIPCClient: AuthIPCClient,
    val pushIPCClient: PushIPCClient
)
