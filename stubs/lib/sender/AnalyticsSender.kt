/*
 * Stand-in for the RuStore push SDK's AnalyticsSender (the RuStore push SDK is not served by a registry here): when analytics is on, it
 * joins the base parameters, the event's own parameters (through the subclass) and the time since
 * the SDK started, and hands them to the subclass's delivery; a failure is only logged.
 */
package sender

import analytics.AnalyticsEvent
import analytics.TimingsStore
import core.PushLogger
import feature.FeatureManager
import kotlin.coroutines.cancellation.CancellationException

abstract class AnalyticsSender(
    private val featureManager: FeatureManager,
    private val timingsStore: TimingsStore,
    protected val logger: PushLogger,
) {
    protected abstract suspend fun getAnalyticsParams(event: Map<String, String>): Map<String, String>

    protected abstract suspend fun getBaseParams(): Map<String, String>

    protected abstract suspend fun sendImpl(event: AnalyticsEvent, params: Map<String, String>)

    suspend fun send(event: AnalyticsEvent) {
        if (!featureManager.isEnabled(FeatureManager.ANALYTICS)) return
        try {
            val params = LinkedHashMap(getBaseParams())
            params.putAll(getAnalyticsParams(event.getParams()))
            timingsStore.elapsed(TimingsStore.INIT)?.let { params["since_init_ms"] = it.toString() }
            sendImpl(event, params)
            logger.debug("sent ${event.eventName} $params")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn("${event.eventName} not sent", e)
        }
    }
}
