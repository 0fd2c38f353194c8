/* Stand-in for the RuStore push SDK's internal logger type, logging.PushLogger (the RuStore push SDK is not served by a registry here): the SDK's Logger. */
package logging

typealias PushLogger = ru.rustore.sdk.pushclient.common.logger.Logger
