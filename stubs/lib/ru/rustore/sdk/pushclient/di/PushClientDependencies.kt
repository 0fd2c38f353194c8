/* Stand-in for the RuStore push SDK's PushClientDependencies (the SDK is not served by a registry here): dependencies the SDK registers once and reads where needed. */
package ru.rustore.sdk.pushclient.di

object PushClientDependencies {
    val analyticsParamsProvider = Dependency<Any>("analyticsParamsProvider")

    class Dependency<T : Any>(private val name: String) {
        @Volatile
        private var registered: T? = null

        /** The registered value; reading it before [register] is an error. */
        val value: T get() = registered ?: throw IllegalStateException("$name is not registered")

        fun register(value: T) {
            registered = value
        }
    }
}
