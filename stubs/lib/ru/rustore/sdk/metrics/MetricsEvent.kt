/* Stand-in for ru.rustore.sdk.metrics.MetricsEvent, the RuStore metrics SDK's event (the RuStore push SDK is not served by a registry here). */
package ru.rustore.sdk.metrics

data class MetricsEvent(val name: String, val params: Map<String, String>)
