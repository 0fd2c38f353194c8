package ru.rustore.sdk.pushclient.ipc

import android.content.Context

import b4.e_2

/**
 * Bundles a context and logger so they are passed as one value.
 */
class IpcClientDeps(
    val context: Context,
    val logger: e_2,
)
