/*
 * Retry policy for IPC calls: the backoff is handled by the base component, and logs go to a child
 * logger tagged for this component.
 */
package ru.rustore.sdk.pushclient.ipc

import kotlinx.coroutines.TimeoutCancellationException

internal class IpcClientRetryComponent(
    logger: core.PushLogger,
    backOff: retry.BackOff,
) : retry.RetryComponent(backOff) {

    private val ipcLogger = logger.createLogger("IPCClientRetryComponent")

    /**
     * Replaces the base logger with the tagged one, created once at construction.
     */
    override val logger: core.PushLogger get() = ipcLogger

    /**
     * Only core.RemoteServiceException and TimeoutCancellationException count as retryable. Every other exception returns false.
     */
    override fun isRetryableError(exception: Throwable): Boolean {
        return exception is core.RemoteServiceException || exception is TimeoutCancellationException
    }
}
