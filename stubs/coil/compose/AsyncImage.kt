/*
 * Stand-in for Coil 2's coil.compose.AsyncImage (Coil 2 is served only as an AAR): hands the image
 * on to Coil 3's coil3.compose.AsyncImage, which runs on the JVM. Coil 3 there can't open an
 * android.net.Uri, so a file: Uri becomes its java.io.File and any other local Uri (content:,
 * android.resource:) is read through the context's ContentResolver, off the main thread, and
 * handed over as bytes; http(s) Uris are handed over as their text. Other models pass unchanged.
 */
package coil.compose

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.request.ImageRequest
import coil3.compose.LocalPlatformContext
import coil3.request.crossfade
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows [model] (an [ImageRequest] or bare data) fitted into [modifier]'s bounds. */
@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val request = model as? ImageRequest
    val context = request?.context ?: LocalContext.current
    val data = if (request != null) request.data else model
    // Null until a Uri has been read, which Coil 3 shows as an empty image.
    val loadable by produceState<Any?>(if (data is Uri) null else data, context, data) {
        if (data is Uri) value = withContext(Dispatchers.IO) { coil3Data(context, data) }
    }
    coil3.compose.AsyncImage(
        model = coil3.request.ImageRequest.Builder(LocalPlatformContext.current)
            .data(loadable)
            .crossfade(request?.crossfade ?: false)
            .build(),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
    )
}

/** A model Coil 3 on the JVM can load for [uri]; null when the Uri can't be read. */
private fun coil3Data(context: Context, uri: Uri): Any? = when (uri.scheme) {
    "file" -> uri.path?.let(::File)
    "http", "https" -> uri.toString()
    else -> runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
}
