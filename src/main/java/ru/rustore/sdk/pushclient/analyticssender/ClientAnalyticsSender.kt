/*
 * Delivers analytics events through the metrics client by wrapping its reactive send in a
 * suspending call. The base AnalyticsSender is given the feature manager, the timings store and a
 * logger tagged ClientAnalyticsSender. This class supplies the per-event parameters from the
 * globally registered provider, the base parameters from the repository, and the delivery step.
 */
package ru.rustore.sdk.pushclient.analyticssender

import feature.FeatureManager
import logging.PushLogger
import analytics.AnalyticsEvent
import analytics.TimingsStore
import sender.AnalyticsSender
import ru.rustore.sdk.core.util.resumeIfActive
import ru.rustore.sdk.metrics.MetricsClient
import ru.rustore.sdk.metrics.MetricsEvent
import ru.rustore.sdk.pushclient.params.AnalyticsParamsProvider
import ru.rustore.sdk.pushclient.repository.BaseClientAnalyticsRepository
import ru.rustore.sdk.pushclient.di.PushClientDependencies
import ru.rustore.sdk.reactive.single.onErrorReturn
import ru.rustore.sdk.reactive.single.subscribe
import kotlinx.coroutines.suspendCancellableCoroutine

internal class ClientAnalyticsSender(
    private val analyticsClient: MetricsClient,
    private val baseClientAnalyticsRepository: BaseClientAnalyticsRepository,

    timingsStore: TimingsStore,
    featureManager: FeatureManager,
    logger: PushLogger
) : AnalyticsSender(
    featureManager,
    timingsStore,
    logger.createLogger(TAG)
) {
    /**
     * Reads the provider from PushClientDependencies on every call, and the cast requires the
     * registered value to be an AnalyticsParamsProvider.
     */
    override suspend fun getAnalyticsParams(
        event: Map<String, String>
    ): Map<String, String> =
        (PushClientDependencies.analyticsParamsProvider.value as AnalyticsParamsProvider).getParams(event)

    override suspend fun getBaseParams(): Map<String, String> =
        baseClientAnalyticsRepository.getParams()

    // Send failures are swallowed so the caller always resumes.
    override suspend fun sendImpl(
        event: AnalyticsEvent,
        params: Map<String, String>
    ) = suspendCancellableCoroutine<Unit> { continuation ->
        analyticsClient.send(
            MetricsEvent(
                event.eventName,
                params
            )
        ).onErrorReturn(IgnoreError).subscribe {
            // The subscription's value is not used, and the suspended sender resumes with Unit
            // once the send completes.
            continuation.resumeIfActive(Unit)
        }
    }

    private companion object {
        const val TAG = "ClientAnalyticsSender"

        /**
         * Discards the throwable and returns Unit as the value passed on in place of the error.
         */
        object IgnoreError : (Throwable) -> Unit {
            override fun invoke(error: Throwable) = Unit
        }
    }
}
