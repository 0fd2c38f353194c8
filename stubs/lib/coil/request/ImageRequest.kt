// Stand-in for Coil 2's coil.request.ImageRequest (Coil 2 is Android-only): the request only
// carries what it will load; AsyncImage (coil.compose) does the loading.
package coil.request

import android.content.Context

/** What to load: [data] is a URL string ("http(s)://…" or "file:…"). */
class ImageRequest private constructor(
    val context: Context?,
    val data: Any?,
    val crossfadeMillis: Int,
) {
    class Builder(private val context: Context?) {
        private var data: Any? = null
        private var crossfadeMillis = 0

        fun data(data: Any?): Builder = apply { this.data = data }

        fun crossfade(durationMillis: Int): Builder = apply { crossfadeMillis = durationMillis }

        fun crossfade(enable: Boolean): Builder = apply { crossfadeMillis = if (enable) 100 else 0 }

        fun build(): ImageRequest = ImageRequest(context, data, crossfadeMillis)
    }
}
