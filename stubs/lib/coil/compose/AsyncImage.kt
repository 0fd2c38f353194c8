// Stand-in for Coil 2's coil.compose.AsyncImage (Coil 2 is Android-only): fetches the URL's bytes
// off the main thread (file: URLs from disk, http(s) from the network), decodes them with skia and
// draws the bitmap. While loading, and when loading fails, it draws nothing, so whatever lies under
// it (the gear mark) stays visible.
package coil.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import coil.request.ImageRequest
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    alignment: Alignment = Alignment.Center,
) {
    val url = ((model as? ImageRequest)?.data ?: model)?.toString()
    val bitmap by produceState<ImageBitmap?>(ImageCache.get(url), url) {
        if (value == null && url != null) value = withContext(Dispatchers.IO) { ImageCache.load(url) }
    }
    val image = bitmap
    if (image != null) {
        Image(image, contentDescription, modifier, alignment = alignment, contentScale = contentScale)
    } else {
        Box(modifier)
    }
}

/** Decoded images by URL (a small LRU), so recomposition and scrolling do not fetch again. */
private object ImageCache {
    private val map = object : LinkedHashMap<String, ImageBitmap>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 64
    }

    fun get(url: String?): ImageBitmap? = url?.let { synchronized(map) { map[it] } }

    /** Bytes of the URL decoded by skia, or null when it cannot be read or decoded. */
    fun load(url: String): ImageBitmap? = runCatching {
        val bytes = if (url.startsWith("file:")) {
            File(url.removePrefix("file:").replace(Regex("^//(localhost)?"), "")).readBytes()
        } else {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            try {
                if (conn.responseCode !in 200..299) return null
                conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
        }
        SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()
    }.getOrNull()?.also { bmp -> synchronized(map) { map[url] = bmp } }
}
