/* Stand-in for the RuStore push SDK's TimingsStore (the RuStore push SDK is not served by a registry here): named start marks and the milliseconds since them. */
package analytics

import java.util.concurrent.ConcurrentHashMap

class TimingsStore {
    private val starts = ConcurrentHashMap<String, Long>()

    private fun nowMs() = System.nanoTime() / 1_000_000

    fun start(name: String) {
        starts[name] = nowMs()
    }

    /** Milliseconds since [start] of [name], or null when it was not started. */
    fun elapsed(name: String): Long? = starts[name]?.let { nowMs() - it }

    /** Milliseconds since [start] of [name], which is then forgotten; 0 when it was not started. */
    fun stop(name: String): Long = starts.remove(name)?.let { nowMs() - it } ?: 0L

    companion object {
        const val INIT = "init"
    }
}
