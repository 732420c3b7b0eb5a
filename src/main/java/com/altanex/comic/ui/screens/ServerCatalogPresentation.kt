/*
 * Turns a catalog row's config_json into a cover drawn in Compose. Helpers parse the config and
 * pick either a server media id or an external HTTPS address. CatalogCover prefers the media id
 * and hands it to ServerMediaPreview. Otherwise it downloads the external image off the main
 * thread with loadCatalogImage and caches the bitmap per server-and-account origin. The download
 * requires HTTPS, refuses redirects, needs an image content type, caps the size at 5,242,880 bytes
 * and limits the pixel count before decoding a downsampled bitmap.
 */
package com.altanex.comic.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.CatalogRules
import com.altanex.comic.data.ServerHttpException
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.InkSurface
import com.altanex.comic.ui.theme.MutedWhite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.math.max

/**
 * A missing config_json parses as "{}", and malformed JSON falls back to an empty object, so
 * callers never get an exception and later optString reads return empty strings.
 */
fun catalogConfig(row: JSONObject): JSONObject =
    runCatching { JSONObject(row.optString("config_json", "{}")) }.getOrDefault(JSONObject())

/**
 * Keys are tried in order, coverId first. Each value is trimmed and stripped of the media path
 * prefix, and the first in 8-4-4-4-12 hex form wins, so "/api/client/media/" plus such an id
 * yields the id. If nothing matches, the result is an empty string.
 */
fun catalogMedia(row: JSONObject): String {
    val config = catalogConfig(row)
    return sequenceOf("coverId", "imageId", "mediaId", "imageUrl")
        .map { config.optString(it).trim().removePrefix("/api/client/media/") }
        .firstOrNull { value ->
            value.matches(
                Regex("[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}"),
            )
        }.orEmpty()
}

/**
 * imageUrl is preferred over coverUrl. Values that CatalogRules.httpsUrl maps to null are skipped,
 * and null means neither key qualifies.
 */
fun catalogExternalCover(row: JSONObject): String? {
    val config = catalogConfig(row)
    return sequenceOf("imageUrl", "coverUrl")
        .mapNotNull { CatalogRules.httpsUrl(config.optString(it)) }
        .firstOrNull()
}

fun catalogStyleValue(row: JSONObject): String {
    val config = catalogConfig(row)
    return CatalogRules.styleValue(
        config.optString("prompt"),
        config.optString("style"),
        config.optString("key"),
        row.optString("title"),
    )
}

/** The extension forms the style picker reads a row with: its value as above, its title as label. */
@JvmName("rowStyleValue") fun JSONObject.catalogStyleValue(): String = catalogStyleValue(this)
fun JSONObject.catalogStyleLabel(): String = optString("title")

/**
 * Runs on Dispatchers.IO and throws on every rejected response, so callers must catch. The
 * connection is disconnected in finally whether the load succeeds or fails.
 */
private suspend fun loadCatalogImage(address: String): Bitmap = withContext(Dispatchers.IO) {
    if (CatalogRules.httpsUrl(address) == null) error("封面地址必须为 HTTPS")
    val connection = URI(address).toURL().openConnection() as HttpURLConnection
    try {
        // Redirects are not followed, so a 3xx response fails the HTTP_OK check instead of leaving
        // the checked HTTPS address.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 8_000
        connection.readTimeout = 12_000
        connection.setRequestProperty("Accept", "image/*")
        connection.setRequestProperty("Cookie", "")
        connection.setRequestProperty("Authorization", "")
        val response = connection.responseCode
        if (response != HttpURLConnection.HTTP_OK) throw ServerHttpException(response, "封面暂不可用")
        if (!connection.contentType.orEmpty().substringBefore(';').startsWith("image/")) error("封面不是图片")
        // The declared length is only a first check, since contentLengthLong is -1 when unknown.
        // The read loop enforces the same cap on the bytes actually received.
        if (connection.contentLengthLong > 5_242_880L) error("封面超过 5MB")
        val bytes = connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                // Checks for cancellation before each 8192-byte chunk, so leaving the composition
                // stops a slow download.
                ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                if (output.size() + read > 5_242_880) error("封面超过 5MB")
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        // The bounds-only decode reads the dimensions without allocating pixels. For example, 8000
        // by 6000 is 48,000,000 pixels and is rejected because it exceeds 40,000,000.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (
            bounds.outWidth <= 0 ||
            bounds.outHeight <= 0 ||
            bounds.outWidth.toLong() * bounds.outHeight > 40_000_000L
        ) {
            error("封面图片尺寸无效")
        }
        val sample = BitmapFactory.Options().apply {
            inSampleSize = 1
            // Doubles the sample until the longer side is at most 2048. A 5000-pixel side goes
            // 5000, 2500, 1250, ending at inSampleSize 4.
            while (max(bounds.outWidth, bounds.outHeight) / inSampleSize > 2_048) inSampleSize *= 2
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, sample) ?: error("封面图片无法读取")
    } finally {
        connection.disconnect()
    }
}

@Composable
fun CatalogCover(row: JSONObject, modifier: Modifier = Modifier) {
    // A media id takes priority, and the early return skips external loading entirely.
    val mediaId = catalogMedia(row)
    if (mediaId.isNotBlank()) {
        ServerMediaPreview(mediaId, false, modifier)
        return
    }
    val address = catalogExternalCover(row)
    val context = LocalContext.current
    val session = ServerSession.get(context)
    // Covers are cached and applied only for the server and account they were loaded for.
    val origin = "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}"
    // Both states are keyed on address and origin, so a change to either resets them to the cached
    // bitmap or null.
    val image = remember(address, origin) { mutableStateOf(CatalogCoverCache.get(origin, address)) }
    val status = remember(address, origin) { mutableStateOf(if (address == null) "暂无封面" else "封面加载中") }
    LaunchedEffect(address, origin) {
        if (address == null) return@LaunchedEffect
        try {
            val loaded = loadCatalogImage(address)
            ensureActive()
            // Origin is recomputed after the await. If the server or account changed meanwhile,
            // the result is neither cached nor shown.
            if (origin == "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}") {
                CatalogCoverCache.put(origin, address, loaded)
                image.value = loaded
            }
        } catch (error: CancellationException) { throw error } catch (error: Exception) {
            // Rethrows if the effect was cancelled, so a late failure changes no state.
            ensureActive()
            if (origin == "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}") {
                // Only errors for which invalidatesReadSnapshot is true drop the cache entry and
                // the shown image. Other errors keep any cached bitmap and only change the status
                // text.
                if (invalidatesReadSnapshot(error)) {
                    CatalogCoverCache.remove(origin, address)
                    image.value = null
                }
                status.value = "封面暂不可用"
            }
        }
    }
    Box(modifier = modifier.background(InkSurface), contentAlignment = Alignment.Center) {
        val loaded = image.value
        // The status text appears only when there is no bitmap, that is, when there is no address
        // or the load failed with nothing cached.
        if (loaded != null) {
            Image(
                bitmap = loaded.asImageBitmap(),
                contentDescription = row.optString("title"),
                modifier = Modifier.fillMaxSize().testTag("external-catalog-cover"),
                contentScale = ContentScale.Crop,
            )
        } else Text(status.value, color = MutedWhite, fontSize = 11.sp)
    }
}
