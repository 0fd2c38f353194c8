/* Stand-in for the RuStore push SDK's HostInfo (the RuStore push SDK is not served by a registry here): an app on the device that hosts the push service the SDK binds to. */
package core

data class HostInfo(val packageName: String)
