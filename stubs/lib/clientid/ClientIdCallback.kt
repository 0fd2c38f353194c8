/* Stand-in for the RuStore push SDK's ClientIdCallback (the RuStore push SDK is not served by a registry here): gives the app's own client id, which the SDK adds to its analytics. */
package clientid

fun interface ClientIdCallback {
    fun getClientId(): String?
}
