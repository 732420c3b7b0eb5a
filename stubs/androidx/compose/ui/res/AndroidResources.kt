/*
 * Stand-in for Compose-for-Android's resource loaders (not served for the JVM): painterResource,
 * imageResource and Font(resId) read the app's resources through the Android Resources of the
 * current context and decode them with Skia.
 */
package androidx.compose.ui.res

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalContext

internal fun Context.decodeResource(id: Int): ImageBitmap =
    resources.openRawResource(id).use { org.jetbrains.skia.Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }

@Composable
fun ImageBitmap.Companion.imageResource(id: Int): ImageBitmap {
    val context = LocalContext.current
    return remember(id) { context.decodeResource(id) }
}

@Composable
fun painterResource(id: Int): Painter {
    val image = ImageBitmap.imageResource(id)
    return remember(image) { BitmapPainter(image) }
}
