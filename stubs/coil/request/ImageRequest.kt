/*
 * Stand-in for Coil 2's coil.request.ImageRequest (Coil 2 is served only as an AAR): what to load
 * and how, for coil.compose.AsyncImage, which hands it on to Coil 3. Members are the ones the
 * app's callers use.
 */
package coil.request

import android.content.Context

class ImageRequest private constructor(
    val context: Context,
    val data: Any?,
    internal val crossfade: Boolean,
) {
    class Builder(private val context: Context) {
        private var data: Any? = null
        private var crossfade = false

        /** What to load; an android.net.Uri, a java.io.File, a URL string or bytes. */
        fun data(data: Any?) = apply { this.data = data }

        /** Whether the image fades in once loaded; off unless turned on. */
        fun crossfade(enable: Boolean) = apply { crossfade = enable }

        /**
         * Hardware bitmaps are Android's own; Coil 3 on the JVM draws through Skia and has none to
         * turn off, so this changes nothing.
         */
        fun allowHardware(enable: Boolean) = this

        fun build() = ImageRequest(context, data, crossfade)
    }
}
