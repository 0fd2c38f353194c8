/* Stand-in for the RuStore push SDK's error of a failed call to the host's push service (the RuStore push SDK is not served by a registry here); such a call is retried. */
package core

class RemoteServiceException(message: String, cause: Throwable? = null) : Exception(message, cause)
