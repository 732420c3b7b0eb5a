/*
 * Turns picked reference image uris into LocalAsset entries for preview, after checking that each
 * uri is local and decodes as an image. Only each image's bounds are read, and its size is stored
 * in the metadata JSON as a width:height ratio. Any failure throws IllegalArgumentException, so
 * the whole list fails instead of skipping one image.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.altanex.comic.model.LocalAsset
import org.json.JSONObject

internal class CreationReferenceAssetLoader(
    private val uris: List<String>,
    private val context: Context
) : Any() {
    suspend fun load(): List<LocalAsset> {
        if (uris.isEmpty()) {
            throw IllegalArgumentException("没有可预览的参考图".toString())
        }
        return uris.mapIndexed { index, uriString ->
            val uri = Uri.parse(uriString)
            // A uri with no scheme also fails here.
            if (!(uri.getScheme() in listOf("file", "content", "android.resource"))) {
                throw IllegalArgumentException("仅能预览已选择的本地参考图".toString())
            }
            // Only the image bounds are decoded to read the size.
            val dimensions = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
                inScaled = false
            }
            // If the resolver returns a null stream, the bounds stay unset and the size check
            // below rejects the image.
            context.getContentResolver().openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, dimensions)
            }
            if (dimensions.outWidth <= 0 || dimensions.outHeight <= 0) {
                throw IllegalArgumentException(("图片" + (index + 1) + "无法读取，请重新选择").toString())
            }
            // Ids count down from -1000 by position, so the third image gets -1002. A 1920x1080
            // image stores the ratio 1920:1080.
            LocalAsset(-1000 - index, uriString, "图片" + (index + 1), parameters = JSONObject().put("ratio", "${dimensions.outWidth}:${dimensions.outHeight}").toString())
        }
    }
}
