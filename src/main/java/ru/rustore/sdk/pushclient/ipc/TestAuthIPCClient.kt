/*
 * Auth IPC client that takes hosts and the intermediate token from the test configuration, but
 * asks the real delegate whether the user is authorized.
 */
package ru.rustore.sdk.pushclient.ipc

import core.HostInfo

import ru.rustore.sdk.pushclient.auth.AuthIPCClient

internal class TestAuthIPCClient(
    private val testClient: PushClientConfig,
    private val delegate: AuthIPCClient,
) : AuthIPCClient {

    override fun hosts(): List<HostInfo> {
        return testClient.hosts()
    }

    override suspend fun isUserAuthorized(): Result<Boolean> {
        return delegate.isUserAuthorized()
    }

    override suspend fun getIntermediateToken(): Result<String> {
        return testClient.getIntermediateToken()
    }
}
