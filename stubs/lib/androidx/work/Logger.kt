/*
 * Stand-in for androidx.work.Logger (WorkManager is not served by a registry here): WorkManager's
 * own logger, writing to logcat at or above a minimum level.
 */
package androidx.work

import android.util.Log

abstract class Logger(protected val minimumLogLevel: Int) {
    abstract fun debug(tag: String, message: String)
    abstract fun info(tag: String, message: String)
    abstract fun warning(tag: String, message: String)
    abstract fun error(tag: String, message: String, throwable: Throwable? = null)

    class LogcatLogger(minimumLogLevel: Int) : Logger(minimumLogLevel) {
        override fun debug(tag: String, message: String) {
            if (minimumLogLevel <= Log.DEBUG) Log.d(tag, message)
        }

        override fun info(tag: String, message: String) {
            if (minimumLogLevel <= Log.INFO) Log.i(tag, message)
        }

        override fun warning(tag: String, message: String) {
            if (minimumLogLevel <= Log.WARN) Log.w(tag, message)
        }

        override fun error(tag: String, message: String, throwable: Throwable?) {
            if (minimumLogLevel <= Log.ERROR) Log.e(tag, message, throwable)
        }
    }

    companion object {
        private const val MAX_TAG_LENGTH = 23
        private const val TAG_PREFIX = "WM-"

        @Volatile
        private var logger: Logger? = null

        @JvmStatic
        fun get(): Logger = logger ?: LogcatLogger(Log.INFO).also { logger = it }

        /** "WM-" + tag, cut to the 23 characters a logcat tag may have. */
        @JvmStatic
        fun tagWithPrefix(tag: String): String = (TAG_PREFIX + tag).take(MAX_TAG_LENGTH)
    }
}
