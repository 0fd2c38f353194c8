/* Stand-in for the RuStore push SDK's IntermediateTokenResult (the RuStore push SDK is not served by a registry here): the intermediate token the host's auth service gave. */
package ru.rustore.sdk.pushclient.token

class IntermediateTokenResult(val value: String)
