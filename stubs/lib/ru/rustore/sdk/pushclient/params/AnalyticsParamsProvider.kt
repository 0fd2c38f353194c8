/* Stand-in for the RuStore push SDK's AnalyticsParamsProvider (the SDK is not served by a registry here): completes an event's parameters. */
package ru.rustore.sdk.pushclient.params

interface AnalyticsParamsProvider {
    suspend fun getParams(event: Map<String, String>): Map<String, String>
}
