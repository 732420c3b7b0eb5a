/*
 * Parses a server puzzle challenge from JSON into a validated background bitmap, a square piece
 * bitmap and their geometry. Any bad field throws IllegalStateException with a message. The
 * numbers are read first because each later range depends on an earlier value. The challenge id is
 * checked next, and then both images are decoded against the sizes already read.
 */
package com.altanex.comic.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import org.json.JSONObject

internal data class ServerPuzzle(
    val id: String,
    val background: ImageBitmap,
    val piece: ImageBitmap,
    val width: Int,
    val height: Int,
    val pieceWidth: Int,
    val pieceY: Int,
) {
    companion object {
        fun read(value: JSONObject): ServerPuzzle {
            // Accepts only whole numbers within the given range.
            fun integer(name: String, minimum: Int, maximum: Int): Int {
                // A value that is missing or is not numeric, including a numeric string, becomes
                // null and fails the check.
                val number = value.opt(name) as? Number
                // 12.0 passes and 12.5 fails, because toInt truncates and the comparison then
                // differs.
                check(
                    number != null && number.toDouble() == number.toInt().toDouble() &&
                        number.toInt() in minimum..maximum
                ) { "验证图数据异常，请刷新" }
                return number.toInt()
            }
            val width = integer("width", 180, 800)
            val height = integer("height", 100, 500)
            // Capped at a third of the width, so a width of 300 allows 20..100.
            val pieceWidth = integer("pieceWidth", 20, width / 3)
            // Keeps the piece vertically inside the background. A height of 200 with pieceWidth 60
            // allows 0..140. When pieceWidth exceeds height the range is empty and every value
            // fails.
            val pieceY = integer("pieceY", 0, height - pieceWidth)
            val token = value.getString("challengeId")
            // matches needs the whole string to fit, so the id must be exactly 36 characters.
            check(token.matches(Regex("[0-9a-fA-F-]{36}"))) { "验证编号异常" }
            return ServerPuzzle(
                token,
                readBitmap(value, "image", width, height),
                readBitmap(value, "piece", pieceWidth, pieceWidth),
                width,
                height,
                pieceWidth,
                pieceY,
            )
        }

        private fun readBitmap(
            value: JSONObject,
            name: String,
            width: Int,
            height: Int,
        ): ImageBitmap {
            val encoded = value.getString(name)
            // The text length is capped before decoding, so oversized payloads are rejected before
            // the decoded bytes are allocated.
            check(encoded.length <= 500_000) { "验证图过大" }
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            // Read only the dimensions first to validate them before the full decode.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // When the bytes are not a decodable image, outWidth and outHeight are -1 and this
            // check fails.
            check(bounds.outWidth == width && bounds.outHeight == height) { "验证图尺寸异常" }
            // The full decode can still return null, and checkNotNull turns that into an
            // exception.
            val bitmap = checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
            return bitmap.asImageBitmap()
        }
    }
}
