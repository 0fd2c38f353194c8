/* Stand-in for the RuStore push SDK's FeatureManager (the RuStore push SDK is not served by a registry here): feature switches read from the params' internalConfig. */
package feature

class FeatureManager(private val internalConfig: Map<String, Any>?) {
    fun isEnabled(feature: String, default: Boolean = true): Boolean =
        internalConfig?.get(feature) as? Boolean ?: default

    companion object {
        /** internalConfig key: false turns the SDK's analytics off. */
        const val ANALYTICS = "analytics_enabled"
    }
}
