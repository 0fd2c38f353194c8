/*
 * Stand-in for the RuStore push SDK's abstract retry component (the RuStore push SDK is not served by a registry here): runs a call again
 * after the back-off while it fails with an error the subclass calls retryable.
 */
package retry

import core.PushLogger
import kotlinx.coroutines.delay

abstract class RetryComponent(private val backOff: BackOff) {
    abstract val logger: PushLogger

    abstract fun isRetryableError(exception: Throwable): Boolean

    suspend fun <T> retry(call: suspend () -> Result<T>): Result<T> {
        var attempt = 1
        while (true) {
            val result = call()
            val error = result.exceptionOrNull() ?: return result
            if (attempt >= backOff.maxAttempts || !isRetryableError(error)) {
                logger.warn("attempt $attempt failed, giving up: $error")
                return result
            }
            val wait = backOff.delayBefore(attempt)
            logger.info("attempt $attempt failed ($error), retrying in $wait ms")
            delay(wait)
            attempt++
        }
    }
}
