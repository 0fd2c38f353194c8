package ru.rustore.sdk.pushclient.ipc

import E4.w_2

internal class IpcClientRetryComponent(
    logger: b4.e_2,
    backOff: m4.a_2,
) : V4.e_2(backOff) {

    private val ipcLogger = logger.createLogger("IPCClientRetryComponent")

    override val logger: b4.e_2 get() = ipcLogger

    /**
     * Only o4.a_2 and w_2 count as retryable. Every other exception returns false.
     */
    override fun isRetryableError(exception: Throwable): Boolean {
        return exception is o4.a_2 || exception is w_2
    }
}
