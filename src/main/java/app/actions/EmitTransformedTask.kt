package app.actions

import kotlinx.coroutines.flow.FlowCollector

// Applies the transform to a value and emits the result into the collector.
class EmitTransformedTask(private val transform: suspend (Any?) -> Any?) {
    /**
     * Exceptions from transform or emit propagate to the caller uncaught.
     */
    suspend fun run(collector: FlowCollector<Any?>, value: Any?) {
        collector.emit(transform(value))
    }
}
