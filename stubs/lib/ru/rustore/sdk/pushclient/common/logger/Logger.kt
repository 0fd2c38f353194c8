/*
 * Stand-in for the RuStore push SDK's logger, ru.rustore.sdk.pushclient.common.logger.Logger, and
 * its DefaultLogger, which writes to logcat (the RuStore push SDK is not served by a registry
 * here). The SDK's internal names for it, core.PushLogger and logging.PushLogger, are aliases of
 * this interface.
 */
package ru.rustore.sdk.pushclient.common.logger

import android.util.Log

interface Logger {
    fun debug(message: String, throwable: Throwable? = null)
    fun info(message: String, throwable: Throwable? = null)
    fun warn(message: String, throwable: Throwable? = null)
    fun error(message: String, throwable: Throwable? = null)

    /** A logger for one component: the same output, under "<tag>:<component>". */
    fun createLogger(tag: String): Logger
}

class DefaultLogger(private val tag: String) : Logger {
    override fun debug(message: String, throwable: Throwable?) {
        Log.d(tag, message, throwable)
    }

    override fun info(message: String, throwable: Throwable?) {
        Log.i(tag, message, throwable)
    }

    override fun warn(message: String, throwable: Throwable?) {
        Log.w(tag, message, throwable)
    }

    override fun error(message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }

    override fun createLogger(tag: String): Logger = DefaultLogger("${this.tag}:$tag")
}
