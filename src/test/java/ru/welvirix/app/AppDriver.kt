package ru.welvirix.app

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.ComposeHost
import androidx.activity.result.contract.ActivityResultContracts
import java.io.ByteArrayInputStream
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

    private var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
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

    /** Where each node on screen that shows exactly this text lies. */
    fun bounds(text: String) = host.nodes().filter { text in host.textsOf(it) }.map { it.boundsInRoot }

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

    /** Empties the text field being edited, as select-all and delete do. */
    fun clear() = apply {
        if (!host.clear()) throw AssertionError("No focused text field to clear")
        idle()
    }

    /** The activities that the app started since the last call: dialer, browser, mail, gallery, permission requests. */
    fun opened(): List<Intent> = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    private val requests = mutableListOf<Intent>()

    /** Takes the open request for a result (gallery, permission) with this action. */
    private fun request(action: String): Intent {
        generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }.toCollection(requests)
        return requests.lastOrNull { it.action == action }?.also { requests.remove(it) } ?: throw AssertionError("No open request $action")
    }

    /** Answers the open gallery request with these bytes, as a content Uri whose bytes the app reads. */
    fun pick(bytes: ByteArray, name: String = "picked.png") = apply {
        val uri = Uri.parse("content://gallery/$name")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        shadowOf(activity).receiveResult(request(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /** Answers the open permission request; a grant also grants the permission, as the phone does. */
    fun permit(granted: Boolean) = apply {
        val request = request(ActivityResultContracts.ACTION_REQUEST_PERMISSIONS)
        if (granted) shadowOf(app).grantPermissions(*request.getStringArrayExtra(ActivityResultContracts.EXTRA_PERMISSIONS)!!)
        shadowOf(activity).receiveResult(request, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        idle()
    }

    /** The device's location fix, which the city detection and the part editor read. */
    fun location(lat: Double, lon: Double) = apply {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() })
        idle()
    }

    /** Finishes MainActivity and starts it again in the same application, as closing and reopening the app does. */
    fun restart() = apply {
        activity.finish()
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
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
