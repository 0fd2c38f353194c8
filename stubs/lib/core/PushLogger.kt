/* Stand-in for the RuStore push SDK's internal logger type, core.PushLogger (the RuStore push SDK is not served by a registry here): the SDK's Logger. */
package core

typealias PushLogger = ru.rustore.sdk.pushclient.common.logger.Logger
