/* Stand-in for the RuStore push SDK's AnalyticsConstants (the RuStore push SDK is not served by a registry here): the shared writer of a failed result into event parameters. */
package sender

object AnalyticsConstants {
    val errorWriter: (MutableMap<String, String>, Throwable) -> Unit = { map, error ->
        map["result"] = "error"
        map["error"] = error.javaClass.simpleName
        error.message?.let { map["error_message"] = it }
    }
}
