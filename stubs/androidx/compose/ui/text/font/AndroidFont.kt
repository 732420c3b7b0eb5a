/*
 * Stand-in for Compose-for-Android's Font(resId, ...) (not served for the JVM): the font file is
 * read from the app's res/font through the running application's Resources when text first needs
 * it, and handed to Compose's Skia font loader.
 */
package androidx.compose.ui.text.font

import android.app.Application

fun Font(resId: Int, weight: FontWeight = FontWeight.Normal, style: FontStyle = FontStyle.Normal): Font =
    androidx.compose.ui.text.platform.Font("android-res-$resId-${weight.weight}-$style", {
        val application = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null) as Application
        application.resources.openRawResource(resId).use { it.readBytes() }
    }, weight, style)
