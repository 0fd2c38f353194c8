/* Stand-in for the RuStore push SDK's NoHostToBindCallback (the SDK is not served by a registry here): called when no host app with the push service can be bound. */
package ru.rustore.sdk.pushclient.callback

fun interface NoHostToBindCallback {
    operator fun invoke()
}
