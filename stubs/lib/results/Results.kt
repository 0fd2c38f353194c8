/* Stand-in for the RuStore push SDK's result writers (the RuStore push SDK is not served by a registry here): put the outcome of a call into event parameters. */
package results

/** Writes [result] into this map: its value through [onSuccess], its error through [onError]. */
fun <T> MutableMap<String, String>.setResult(
    result: Result<T>,
    onSuccess: (MutableMap<String, String>, T) -> Unit,
    onError: (MutableMap<String, String>, Throwable) -> Unit,
) {
    result.fold({ onSuccess(this, it) }, { onError(this, it) })
}

/** A successful token result: the outcome and the token's length, never the token itself. */
fun writeResult(value: String, map: MutableMap<String, String>) {
    map["result"] = "success"
    map["token_length"] = value.length.toString()
}
