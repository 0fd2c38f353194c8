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
    val app: DonorApp get() = activity.application as DonorApp
    private val host: ComposeHost get() = activity.composeHost ?: error("MainActivity has no Compose content")

    init {
        check(DonorApi.baseUrl == server.baseUrl) { "DonorApp was created before AppDriver set donor.api: annotate the test @LazyApplication(LazyLoad.ON)" }
        idle()
    }

    /** The visible texts (texts, field contents, content descriptions) in tree order. Each action idles before it returns. */
    fun texts(): List<String> {
        host.render()
        return host.texts()
    }

    /** Taps the topmost node showing the text (exactly, else containing it), scrolled into view if need be. */
    fun tap(text: String) = apply {
        host.render()
        val node = host.find(text) ?: throw AssertionError("No \"$text\" on screen: ${host.texts()}")
        if (!host.isVisible(node) && host.scrollIntoView(node)) idle()
        host.tap(host.find(text)?.takeIf(host::isVisible) ?: throw AssertionError("\"$text\" is out of view: ${host.texts()}"))
        idle()
    }

    /** Types into the text field being edited (focused, or tapped last). */
    fun type(text: String) = apply {
        if (!host.type(text)) throw AssertionError("No focused text field to type \"$text\" into")
        idle()
    }

    /** The keyboard action (search, done ...) of the text field being edited. */
    fun enter() = apply {
        if (!host.imeAction()) throw AssertionError("No focused text field with a keyboard action")
        idle()
    }

    @Suppress("DEPRECATION")
    fun back() = apply {
        activity.onBackPressed()
        idle()
    }

    /** Idles until the text is on screen. */
    fun waitFor(text: String, timeoutMs: Long = 10_000) = apply {
        val end = System.currentTimeMillis() + timeoutMs
        while (host.find(text) == null) {
            if (System.currentTimeMillis() > end) throw AssertionError("No \"$text\" on screen after ${timeoutMs}ms: ${host.texts()}")
            idle(end - System.currentTimeMillis())
        }
    }

    /**
     * Runs the main looper, background coroutines and frames until the screen is stable: the texts stay
     * the same for three 50 ms steps with no coroutine worker busy, then 1.5 s more on the looper's clock
     * (debounces and the splash run out; a longer wait is one a person sees), then three steps again.
     */
    fun idle(timeoutMs: Long = 10_000) = apply {
        val end = System.currentTimeMillis() + timeoutMs
        var last: List<String>? = null
        var calm = 0
        var waited = false
        while (System.currentTimeMillis() < end) {
            step(50)
            val now = host.texts()
            if (now == last && !workersBusy()) calm++ else { calm = 0; waited = false }
            last = now
            if (calm == 3) {
                if (waited) return@apply
                step(1500)
                waited = true
                calm = 0
            }
        }
    }

    /** Writes the screen to NAME.png and returns the file. */
    fun shot(name: String): File = File(name.removeSuffix(".png") + ".png").apply { writeBytes(host.png()) }

    override fun close() {
        controller.pause().stop().destroy()
        server.stop()
    }

    /** Moves the main looper's clock, running what falls due, and draws a frame. */
    private fun step(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        host.render()
        Thread.sleep(10)
    }

    /** Whether a Dispatchers.IO/Default worker runs a task (an idle one is parked in the scheduler). */
    private fun workersBusy() = Thread.getAllStackTraces().any { (thread, stack) ->
        thread.name.startsWith("DefaultDispatcher-worker") && stack.none { it.methodName == "park" && "CoroutineScheduler" in it.className }
    }
}
