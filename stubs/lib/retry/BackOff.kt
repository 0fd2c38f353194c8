/* Stand-in for the RuStore push SDK's back-off policy of its retry component (the RuStore push SDK is not served by a registry here): how many attempts, and the growing wait between them. */
package retry

class BackOff(
    val maxAttempts: Int = 3,
    private val initialDelayMs: Long = 500,
    private val factor: Double = 2.0,
    private val maxDelayMs: Long = 5_000,
) {
    /** The wait before retry number [retry] (1 for the first retry). */
    fun delayBefore(retry: Int): Long {
        var delay = initialDelayMs.toDouble()
        repeat(retry - 1) { delay *= factor }
        return delay.toLong().coerceAtMost(maxDelayMs)
    }
}
