/* Stand-in for the RuStore push SDK's AnalyticsEvent (the RuStore push SDK is not served by a registry here): a named event whose parameters are built when it is sent. */
package analytics

abstract class AnalyticsEvent(val eventName: String) {
    abstract suspend fun getParams(): Map<String, String>
}
