/*
 * Builds the analytics event recorded after an intermediate push token exchange. Its parameters
 * combine the exchange outcome, passed to setResult with a success writer and a shared error
 * writer, and the elapsed interval in milliseconds.
 */
package ru.rustore.sdk.pushclient.exchange

import analytics.AnalyticsEvent
import results.setResult
import results.writeResult
import sender.AnalyticsConstants
import ru.rustore.sdk.pushclient.token.IntermediateTokenResult

internal data class ExchangePushTokenAnalyticsEvent(
    private val result: Result<IntermediateTokenResult>,
    private val intervalMs: Long
) : AnalyticsEvent(EVENT_NAME) {
    override suspend fun getParams(): Map<String, String> =
        buildMap<String, String> {
            // ExchangeResultWriter handles a successful IntermediateTokenResult and
            // AnalyticsConstants.errorWriter handles a failure, and both write into the map being
            // built.
            setResult(result, ExchangeResultWriter, AnalyticsConstants.errorWriter)
            put("interval", intervalMs.toString())
        }

    companion object {
        const val EVENT_NAME = "vkcm_sdk_client_exchange_intermediate_token"

        /**
         * Adapts the result to the writer signature by passing only its value to writeResult.
         */
        private object ExchangeResultWriter : (
            MutableMap<String, String>,
            IntermediateTokenResult
        ) -> Unit {
            override fun invoke(
                map: MutableMap<String, String>,
                response: IntermediateTokenResult
            ) {
                writeResult(response.value, map)
            }
        }
    }
}
