package ru.welvirix.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dispatch.ServiceCallbacks
import kotlinx.serialization.Serializable

// ---------------------------------------------------------------------------------------------
// Palette. Light: light panels on a warm light page, steel bars, orange accent. Dark: graphite
// bars and panels, brighter orange. Every colour reads [darkPalette], so switching the theme
// recomposes and redraws whatever uses it.
// ---------------------------------------------------------------------------------------------

/** Which palette the colour values below return; [DonorTheme] sets it. */
val darkPalette: MutableState<Boolean> = mutableStateOf(false)

private fun pick(light: Long, dark: Long): Color = Color(if (darkPalette.value) dark else light)

val Accent: Color get() = pick(0xFFD35F10, 0xFFFF8A2A)
val AccentInk: Color get() = pick(0xFF1B1D1F, 0xFF1B1D1F)
val Ink: Color get() = pick(0xFF1C2024, 0xFFECEEF0)
val Muted: Color get() = pick(0xFF59616A, 0xFFA9B0B7)
val Dim: Color get() = pick(0xFF7E868E, 0xFF7A828A)
val Panel: Color get() = pick(0xFFFFFFFF, 0xFF262B30)
val Graphite: Color get() = pick(0xFF33393F, 0xFF1C2024)
val GraphiteBar: Color get() = pick(0xFFDDE1E5, 0xFF181B1E)
val Ok: Color get() = pick(0xFF2E9E5B, 0xFF4CC37A)
val Reserved: Color get() = pick(0xFFC98F0E, 0xFFF0B93A)
val SoldColor: Color get() = pick(0xFFC0392B, 0xFFE5604F)

/** Hairlines: a little ink mixed into the panel, in linear light. */
val Line: Color get() = mixLinear(Panel, Ink, 0.16f)

/** Page behind the panels. */
val PageColor: Color get() = pick(0xFFEEECE8, 0xFF121416)

// The second spelling of the same palette, used by some screens (other JVM getter names, as
// getAccent() and the like are taken).
@get:JvmName("accentColor")
val accent: Color get() = Accent
@get:JvmName("inkColor")
val ink: Color get() = Ink
@get:JvmName("mutedColor")
val muted: Color get() = Muted
@get:JvmName("panelColor")
val panel: Color get() = Panel

/** Mixes two sRGB colours in linear light (ServiceCallbacks 8 decodes, 7 encodes). */
fun mixLinear(a: Color, b: Color, t: Float): Color {
    val decode = ServiceCallbacks(variant = 8)
    val encode = ServiceCallbacks(variant = 7)
    fun ch(x: Float, y: Float): Float {
        val lin = decode.applyTransfer(x.toDouble()) * (1 - t) + decode.applyTransfer(y.toDouble()) * t
        return encode.applyTransfer(lin).toFloat().coerceIn(0f, 1f)
    }
    return Color(ch(a.red, b.red), ch(a.green, b.green), ch(a.blue, b.blue), a.alpha + (b.alpha - a.alpha) * t)
}

// ---------------------------------------------------------------------------------------------
// Theme
// ---------------------------------------------------------------------------------------------

@Composable
fun DonorTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
    SideEffect { if (darkPalette.value != darkTheme) darkPalette.value = darkTheme }
    val scheme = if (darkTheme) {
        darkColorScheme(
            primary = Accent, onPrimary = AccentInk, secondary = Accent, onSecondary = AccentInk,
            background = PageColor, onBackground = Ink, surface = Panel, onSurface = Ink,
            surfaceVariant = Panel, onSurfaceVariant = Muted, outline = Line, error = SoldColor,
        )
    } else {
        lightColorScheme(
            primary = Accent, onPrimary = AccentInk, secondary = Accent, onSecondary = AccentInk,
            background = PageColor, onBackground = Ink, surface = Panel, onSurface = Ink,
            surfaceVariant = Panel, onSurfaceVariant = Muted, outline = Line, error = SoldColor,
        )
    }
    MaterialTheme(colorScheme = scheme, content = content)
}

/**
 * Java form of the theme (ThemeSlotFunction kind 1): the palette as currently chosen, then the
 * page background (ThemeSlotFunction kind 0) under [content].
 */
@Composable
fun donorThemeComposable(content: Function2<Composer, Int, Unit>, changed: Int): Any {
    // A composable that returns a value has no group of its own; the body gets one.
    DonorThemeComposableBody(content, changed)
    return Unit
}

@Composable
private fun DonorThemeComposableBody(content: Function2<Composer, Int, Unit>, changed: Int) {
    DonorTheme(darkPalette.value) {
        ThemeSlotFunction(content, changed, 0).invoke(currentComposer, 0)
    }
}

/** Java form of the page background (ThemeSlotFunction kind 0). */
@Composable
fun screenBgComposable(content: Function2<Composer, Int, Unit>, changed: Int): Any {
    // A composable that returns a value has no group of its own; the body gets one.
    ScreenBgComposableBody(content)
    return Unit
}

@Composable
private fun ScreenBgComposableBody(content: Function2<Composer, Int, Unit>) {
    Box(Modifier.fillMaxSize().pageBackdrop()) {
        content.invoke(currentComposer, 0)
    }
}

// ---------------------------------------------------------------------------------------------
// Drawing
// ---------------------------------------------------------------------------------------------

/** Diagonal orange-and-graphite warning stripes over the whole draw area. */
fun drawHazardStripes(scope: DrawScope): Any {
    with(scope) {
        drawRect(Graphite)
        val w = size.height * 1.6f
        clipRect {
            var x = -size.height
            while (x < size.width + size.height) {
                val p = Path().apply {
                    moveTo(x, size.height)
                    lineTo(x + size.height, 0f)
                    lineTo(x + size.height + w / 2, 0f)
                    lineTo(x + w / 2, size.height)
                    close()
                }
                drawPath(p, Accent)
                x += w
            }
        }
    }
    return Unit
}

/** Page fill with a faint engineering grid. */
fun drawPageBackdrop(scope: DrawScope): Any {
    with(scope) {
        drawRect(PageColor)
        val step = 24.dp.toPx()
        val grid = Ink.copy(alpha = 0.035f)
        var x = 0f
        while (x < size.width) {
            drawLine(grid, Offset(x, 0f), Offset(x, size.height))
            x += step
        }
        var y = 0f
        while (y < size.height) {
            drawLine(grid, Offset(0f, y), Offset(size.width, y))
            y += step
        }
    }
    return Unit
}

@Composable
fun HazardStripe() {
    Box(Modifier.fillMaxWidth().height(5.dp).drawBehind { ScreenMapper(6).invoke(this) })
}

fun Modifier.pageBackdrop(): Modifier = drawBehind { ScreenMapper(7).invoke(this) }

/** On a wide screen the column stays readable: centred, at most 720dp wide. */
fun Modifier.tabletColumn(): Modifier =
    fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally).widthIn(max = 720.dp).fillMaxWidth()

/** The usual inner padding of a screen. */
fun Modifier.screenBody(): Modifier = fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)

/** A drawn gear: eight teeth, a rim and a hole. */
@Composable
fun GearMark(modifier: Modifier, color: Color = Accent) {
    Canvas(modifier) {
        val r = size.minDimension / 2
        val c = center
        val tooth = r * 0.28f
        for (i in 0 until 8) {
            rotate(i * 45f, c) {
                drawRect(color, Offset(c.x - tooth / 2, c.y - r), androidx.compose.ui.geometry.Size(tooth, tooth * 1.2f))
            }
        }
        // The rim is a thick ring, so the hole shows whatever is underneath.
        drawCircle(color, r * 0.52f, c, style = Stroke(width = r * 0.44f))
    }
}

// ---------------------------------------------------------------------------------------------
// Small helpers
// ---------------------------------------------------------------------------------------------

/** Price in roubles with thousands grouped: 12500 → "12 500 ₽". */
fun rub(price: Int): String {
    val digits = kotlin.math.abs(price.toLong()).toString()
    val grouped = digits.reversed().chunked(3).joinToString(" ").reversed()
    return (if (price < 0) "-" else "") + grouped + " ₽"
}

/** "HH:MM" → minutes since midnight; null when it is not a valid time ("24:00" is 1440). */
fun clockMinutes(text: String): Int? {
    val m = Regex("""^\s*(\d{1,2}):(\d{2})\s*$""").find(text) ?: return null
    val h = m.groupValues[1].toInt()
    val min = m.groupValues[2].toInt()
    if (min > 59) return null
    if (h == 24 && min == 0) return 1440
    if (h > 23) return null
    return h * 60 + min
}

/** A labelled text field; [BuyerFieldContent] draws the placeholder and the show/hide button. */
@Composable
fun Field(
    label: String,
    value: String,
    placeholder: String = "",
    secret: Boolean = false,
    shown: MutableState<Boolean>? = null,
    onChange: (String) -> Unit,
) {
    val ownShown = remember { mutableStateOf(false) }
    val shownState = shown ?: ownShown
    // The label is drawn inside the field's box, so a tap on it focuses the field too.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .heightIn(min = 48.dp)
            .background(Panel, RoundedCornerShape(12.dp))
            .border(1.dp, Line, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = if (label.isEmpty()) 14.dp else 8.dp),
        textStyle = TextStyle(color = Ink, fontSize = 16.sp),
        singleLine = true,
        cursorBrush = SolidColor(Accent),
        visualTransformation = if (secret && !shownState.value) PasswordVisualTransformation() else VisualTransformation.None,
        decorationBox = { inner ->
            Column {
                if (label.isNotEmpty()) Text(label, color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                BuyerFieldContent(value, placeholder, secret, shownState).invoke(inner)
            }
        },
    )
}

/** One "label — value" row of a spec table. */
@Composable
fun SpecLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = Muted, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value.ifBlank { "—" }, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/** A green (online) or grey dot and the presence text. */
@Composable
fun PresenceLine(online: Boolean, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.size(8.dp).background(if (online) Ok else Dim, CircleShape))
        Text(text.ifBlank { if (online) "на связи" else "не в сети" }, color = Muted, fontSize = 12.sp)
    }
}

/** One tab of the scaffold; [plus] draws it as the accented "add" tab. */
class TabSpec(val id: String, val label: String, val icon: ImageVector, val plus: Boolean = false)

/** One suggestion of a suggest field: [slug] is sent, [name] shown, [hint] shown dimmed. */
@Serializable
data class SuggestItem(val slug: String, val name: String, val hint: String = "")

private var clipboardList: ImageVector? = null

/** A clipboard with three list lines (not among the 1.7.3 material icons). */
val Icons.Outlined.ClipboardList: ImageVector
    get() = clipboardList ?: ImageVector.Builder(
        name = "Outlined.ClipboardList", defaultWidth = 24.dp, defaultHeight = 24.dp,
        viewportWidth = 24f, viewportHeight = 24f,
    ).apply {
        // board
        path(fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 2f) {
            moveTo(8f, 4f); lineTo(6f, 4f); quadTo(4f, 4f, 4f, 6f); lineTo(4f, 20f); quadTo(4f, 22f, 6f, 22f)
            lineTo(18f, 22f); quadTo(20f, 22f, 20f, 20f); lineTo(20f, 6f); quadTo(20f, 4f, 18f, 4f); lineTo(16f, 4f)
        }
        // clip
        path(fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 2f) {
            moveTo(9f, 2f); lineTo(15f, 2f); lineTo(15f, 6f); lineTo(9f, 6f); close()
        }
        // list lines with bullets
        path(fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 2f) {
            moveTo(8f, 11f); lineTo(8.01f, 11f); moveTo(11f, 11f); lineTo(16f, 11f)
            moveTo(8f, 15f); lineTo(8.01f, 15f); moveTo(11f, 15f); lineTo(16f, 15f)
            moveTo(8f, 19f); lineTo(8.01f, 19f); moveTo(11f, 19f); lineTo(16f, 19f)
        }
    }.build().also { clipboardList = it }
