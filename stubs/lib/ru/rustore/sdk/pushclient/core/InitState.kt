/* Stand-in for the RuStore push SDK's init state and its "is initialised" check (the SDK is not served by a registry here). */
package ru.rustore.sdk.pushclient.core

enum class InitState {
    NOT_INITIALIZED,
    INITIALIZING,
    INITIALIZED,
}

object InitChecks {
    @JvmStatic
    fun isInitialized(state: InitState?): Boolean = state == InitState.INITIALIZED
}
