/*
 * Push IPC client that hands registration straight to the test configuration and returns its
 * result unchanged.
 */
package ru.rustore.sdk.pushclient.ipc

import ru.rustore.sdk.pushclient.push.PushIPCClient

internal class TestPushClient(
    private val testClient: PushClientConfig,
) : PushIPCClient {

    override suspend fun registerForPushes(token: String): Result<Unit> {
        return testClient.registerForPushes(token)
    }
}
