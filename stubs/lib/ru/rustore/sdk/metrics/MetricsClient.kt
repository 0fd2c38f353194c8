/*
 * Stand-in for ru.rustore.sdk.metrics.MetricsClient, the RuStore metrics SDK's client (the RuStore push SDK is not served by a registry here).
 * With no metrics service to reach, each event is appended as one JSON line to the app's file
 * "rustore-metrics.log", on a background thread.
 */
package ru.rustore.sdk.metrics

import android.content.Context
import java.io.File
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.rustore.sdk.reactive.single.Single

class MetricsClient(context: Context) {
    private val file = File((context.applicationContext ?: context).filesDir, "rustore-metrics.log")
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "rustore-metrics").apply { isDaemon = true } }

    fun send(event: MetricsEvent): Single<Unit> = Single { emit ->
        executor.execute {
            emit(runCatching {
                val line = JsonObject(
                    mapOf(
                        "event" to JsonPrimitive(event.name),
                        "time" to JsonPrimitive(System.currentTimeMillis()),
                        "params" to JsonObject(event.params.mapValues { JsonPrimitive(it.value) }),
                    )
                ).toString()
                synchronized(file) { file.appendText(line + "\n") }
            })
        }
    }
}
