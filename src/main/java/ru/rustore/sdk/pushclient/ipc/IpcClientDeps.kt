/*
 * Bundles the Android context and logger that IPC client code needs.
 */
package ru.rustore.sdk.pushclient.ipc

import android.content.Context

import core.PushLogger

class IpcClientDeps(
    val context: Context,
    val logger: PushLogger,
)
