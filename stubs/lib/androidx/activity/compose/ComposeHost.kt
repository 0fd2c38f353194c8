// Part of the stand-in for androidx.activity.compose.setContent (not served by any registry): the Compose
// desktop scene that shows an activity's content, sized like the Robolectric display. It draws the screen
// to an image, lists its semantics nodes (gathered from the scene's platform context, as the UI test
// API does), finds them by text, scrolls them into view, taps them and types into the text field.
@file:OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)

package androidx.activity.compose

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeSceneContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.Color
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Surface
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.awt.event.InvocationEvent

class ComposeHost(activity: Activity, content: @Composable () -> Unit) {
    private val metrics = activity.resources.displayMetrics
    val size = IntSize(metrics.widthPixels, metrics.heightPixels)
    private val screen = Rect(0f, 0f, size.width.toFloat(), size.height.toFloat())
    private val surface = Surface.makeRasterN32Premul(size.width, size.height)

    /** Semantics owners of the scene's layers (the screen, then popups and dialogs), bottom to top. */
    private val owners = LinkedHashSet<SemanticsOwner>()

    private val platformContext = object : PlatformContext by PlatformContext.Empty {
        override val windowInfo = object : WindowInfo {
            override val isWindowFocused = true
            override val containerSize get() = size
        }
        override val inputModeManager = object : InputModeManager {
            override val inputMode = InputMode.Touch
            override fun requestInputMode(inputMode: InputMode) = inputMode == InputMode.Touch
        }
        override val semanticsOwnerListener = object : PlatformContext.SemanticsOwnerListener {
            override fun onSemanticsOwnerAppended(semanticsOwner: SemanticsOwner) { owners += semanticsOwner }
            override fun onSemanticsOwnerRemoved(semanticsOwner: SemanticsOwner) { owners -= semanticsOwner }
            override fun onSemanticsChange(semanticsOwner: SemanticsOwner) {}
            override fun onLayoutChange(semanticsOwner: SemanticsOwner, semanticsNodeId: Int) {}
        }
    }

    // Effects and recomposition run on Dispatchers.Main: the Robolectric main looper.
    private val scene = CanvasLayersComposeScene(
        density = Density(metrics.density),
        layoutDirection = LayoutDirection.Ltr,
        size = size,
        coroutineContext = Dispatchers.Main,
        composeSceneContext = object : ComposeSceneContext {
            override val platformContext get() = this@ComposeHost.platformContext
        },
    )

    init {
        scene.setContent {
            CompositionLocalProvider(
                LocalContext provides activity,
                LocalConfiguration provides activity.resources.configuration,
                content = content,
            )
        }
    }

    /** Applies pending state, recomposes, lays out and draws a frame at the Robolectric clock's time. */
    fun render(): Image {
        surface.canvas.clear(Color.WHITE)
        scene.render(surface.canvas.asComposeCanvas(), SystemClock.uptimeMillis() * 1_000_000)
        return surface.makeImageSnapshot()
    }

    fun png(): ByteArray = render().encodeToData(EncodedImageFormat.PNG)!!.bytes

    /** All nodes, unmerged, in tree order, layer by layer (later layers on top). */
    private fun allNodes(): List<SemanticsNode> = owners.toList().flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }

    /** The nodes on screen. */
    fun nodes(): List<SemanticsNode> = allNodes().filter(::isVisible)

    fun isVisible(node: SemanticsNode) = !visibleBounds(node).isEmpty

    /** What a person reads on the node: its text, the field's text, or its content description. */
    fun textsOf(node: SemanticsNode): List<String> = with(node.config) {
        getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(getOrNull(SemanticsProperties.EditableText)?.text) +
            getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }.filter { it.isNotBlank() }

    fun texts(): List<String> = nodes().flatMap(::textsOf)

    /**
     * The topmost node on screen showing exactly this text, else one whose text contains it; else such a
     * node scrolled out of view.
     */
    fun find(text: String): SemanticsNode? = allNodes().asReversed().sortedByDescending(::isVisible).let { nodes ->
        nodes.firstOrNull { n -> textsOf(n).any { it == text } } ?: nodes.firstOrNull { n -> textsOf(n).any { text in it } }
    }

    /** Asks the node's scrollable ancestors to bring it into their view, as a finger would; false if none can. */
    fun scrollIntoView(node: SemanticsNode): Boolean {
        val target = Rect(node.positionInWindow, node.size.toSize())
        return generateSequence(node.parent) { it.parent }.filter { SemanticsActions.ScrollBy in it.config }.map { scroller ->
            val view = Rect(scroller.positionInWindow, scroller.size.toSize())
            val dx = overflow(target.left, target.right, view.left, view.right)
            val dy = overflow(target.top, target.bottom, view.top, view.bottom)
            (dx != 0f || dy != 0f) && scroller.config[SemanticsActions.ScrollBy].action?.invoke(dx, dy) == true
        }.toList().any { it }
    }

    private fun overflow(from: Float, to: Float, viewFrom: Float, viewTo: Float) =
        if (from < viewFrom) from - viewFrom else if (to > viewTo) to - viewTo else 0f

    /** Presses and releases a finger at the centre of the node's visible bounds. */
    fun tap(node: SemanticsNode) {
        val at = visibleBounds(node).center
        fields().lastOrNull { at in visibleBounds(it) }?.let { lastField = it.id }
        scene.sendPointerEvent(PointerEventType.Press, at, type = PointerType.Touch)
        scene.sendPointerEvent(PointerEventType.Release, at, type = PointerType.Touch)
    }

    /** Inserts the text at the cursor of the field being edited. */
    fun type(text: String): Boolean {
        val field = field() ?: return false
        val insert = field.config.getOrNull(SemanticsActions.InsertTextAtCursor)?.action
        if (insert != null) return insert(AnnotatedString(text))
        val old = field.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        return field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(old + text)) == true
    }

    /** Empties the field being edited. */
    fun clear(): Boolean = field()?.config?.getOrNull(SemanticsActions.SetText)?.action?.invoke(AnnotatedString("")) == true

    /** The keyboard action (Search, Done, Go ...) of the field being edited. */
    fun imeAction(): Boolean = field()?.config?.getOrNull(SemanticsActions.OnImeAction)?.action?.invoke() == true

    private var lastField: Int? = null

    private fun fields() = nodes().filter { SemanticsActions.SetText in it.config }

    /**
     * The focused text field. On Android a tap on a button leaves the field focused, while desktop
     * Compose moves focus to the button; so else the field tapped last, if still on screen.
     */
    private fun field(): SemanticsNode? = fields().let { fields ->
        fields.lastOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.lastOrNull { it.id == lastField }
    }

    private fun visibleBounds(node: SemanticsNode): Rect = node.boundsInWindow.intersect(screen)

    fun close() = scene.close()

    private companion object {
        // Compose desktop's snapshot manager tells the recomposer of changes from the AWT event thread, while
        // this scene composes on the main looper; the recomposer drops a change that comes in from another thread
        // while it takes in the previous ones (a typed text was lost). As on a phone, the UI thread does it:
        // AWT's invocations run on the main looper.
        init {
            Toolkit.getDefaultToolkit().systemEventQueue.push(object : EventQueue() {
                override fun dispatchEvent(event: AWTEvent) {
                    if (event is InvocationEvent) Handler(Looper.getMainLooper()).post(event::dispatch) else super.dispatchEvent(event)
                }
            })
        }
    }
}
