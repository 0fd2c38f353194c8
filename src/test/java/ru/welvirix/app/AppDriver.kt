package ru.welvirix.app

import android.os.Looper
import androidx.activity.compose.ComposeHost
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/**
 * Starts the stub portal and MainActivity (with the real DonorApp) under Robolectric and drives the
 * activity's own Compose scene by what is on screen, like a person: find by text, tap, type, Back.
 * The application must be created after the portal's address is set: tests in this package get a lazy
 * application (robolectric.properties beside them).
 */
class AppDriver : AutoCloseable {
    val server = StubServer(port = 0).also { it.start() }

    init {
        System.setProperty("donor.api", server.baseUrl)
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    private val host: ComposeHost get() = activity.composeHost ?: error("MainActivity has no Compose content")

    init {
        check(DonorApi.baseUrl == server.baseUrl) { "DonorApp was created before AppDriver set donor.api: use a lazy application" }
        idle()
    }

    /** The visible texts (texts, field contents, content descriptions) in tree order, once the screen is stable. */
    fun texts(): List<String> = idle().let { host.texts() }

    /** Taps the topmost node showing the text (exactly, else containing it). */
    fun tap(text: String) = apply {
        idle()
        host.tap(host.find(text) ?: throw AssertionError("No \"$text\" on screen: ${host.texts()}"))
        idle()
    }

    /** Types into the focused text field. */
    fun type(text: String) = apply {
        if (!host.type(text)) throw AssertionError("No focused text field to type \"$text\" into")
        idle()
    }

    /** The focused field's keyboard action (search, done ...). */
    fun enter() = apply {
        if (!host.imeAction()) throw AssertionError("No focused text field with a keyboard action")
        idle()
    }

    @Suppress("DEPRECATION")
    fun back() = apply {
        activity.onBackPressed()
        idle()
    }

    /** Waits until the text is on screen, then until the screen is stable. */
    fun waitFor(text: String, timeoutMs: Long = 10_000) = apply {
        val end = System.currentTimeMillis() + timeoutMs
        while (host.find(text) == null) {
            if (System.currentTimeMillis() > end) throw AssertionError("No \"$text\" on screen after ${timeoutMs}ms: ${host.texts()}")
            step()
        }
        idle()
    }

    /**
     * Runs the main looper (its clock moves 50 ms a step), background coroutines and frames until the
     * texts stay the same for three steps with no coroutine worker busy, or the time is up.
     */
    fun idle(timeoutMs: Long = 10_000) = apply {
        val end = System.currentTimeMillis() + timeoutMs
        var last: List<String>? = null
        var calm = 0
        while (calm < 3 && System.currentTimeMillis() < end) {
            step()
            val now = host.texts()
            calm = if (now == last && !workersBusy()) calm + 1 else 0
            last = now
        }
    }

    /** Writes the screen to NAME.png and returns the file. */
    fun shot(name: String): File = File(name.removeSuffix(".png") + ".png").apply { writeBytes(host.png()) }

    override fun close() {
        controller.pause().stop().destroy()
        server.stop()
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        host.render()
        Thread.sleep(10)
    }

    /** Whether a Dispatchers.IO/Default worker runs a task (an idle one is parked in the scheduler). */
    private fun workersBusy() = Thread.getAllStackTraces().any { (thread, stack) ->
        thread.name.startsWith("DefaultDispatcher-worker") && stack.none { it.methodName == "park" && "CoroutineScheduler" in it.className }
    }
}
