/*
 * Stand-in for ru.ok.tracer.lite.crash.report.TracerCrashReportLite, the crash reporter of OK
 * Tracer Lite (not served by a registry here). Instead of sending, it writes each report (time,
 * tag, thread, app package and the throwable's stack trace) to a file under the app's files dir,
 * "tracer/crash-<time>-<n>.txt".
 */
package ru.ok.tracer.lite.crash.report

import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

class TracerCrashReportLite(context: Context) {
    private val appContext: Context = context.applicationContext ?: context
    private val sequence = AtomicInteger()

    /** The folder the reports go to. */
    val reportDir: File get() = File(appContext.filesDir, "tracer")

    /** Writes one report and returns its file. */
    fun report(tag: String?, throwable: Throwable?, threadName: String?): File {
        val now = Date()
        val trace = StringWriter().also { w -> PrintWriter(w).use { throwable?.printStackTrace(it) ?: it.println("(no throwable)") } }
        val text = buildString {
            append("time: ").append(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(now)).append('\n')
            append("tag: ").append(tag ?: "").append('\n')
            append("thread: ").append(threadName ?: "").append('\n')
            append("package: ").append(appContext.packageName).append('\n')
            append('\n').append(trace)
        }
        val dir = reportDir.apply { mkdirs() }
        val file = File(dir, "crash-${now.time}-${sequence.getAndIncrement()}.txt")
        file.writeText(text)
        return file
    }

    companion object {
        private const val TAG = "TracerCrashReportLite"

        /** Reports [throwable] seen on [threadName] under [tag] through [reporter]. */
        @JvmStatic
        fun b(reporter: TracerCrashReportLite?, tag: String?, throwable: Throwable?, threadName: String?) {
            if (reporter == null) {
                Log.e(TAG, "no crash reporter; not written ($tag, $threadName)", throwable)
                return
            }
            try {
                val file = reporter.report(tag, throwable, threadName)
                Log.i(TAG, "crash report written: ${file.path}")
            } catch (e: Exception) {
                Log.e(TAG, "crash report not written", e)
            }
        }
    }
}
