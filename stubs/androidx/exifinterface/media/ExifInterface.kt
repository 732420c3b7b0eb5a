/*
 * Stand-in for androidx.exifinterface.media.ExifInterface (served only as an AAR): reads an image's
 * EXIF tags from a stream through the platform's android.media.ExifInterface. Members are the
 * ones the app's callers use: the orientation tag and its values.
 */
package androidx.exifinterface.media

import java.io.InputStream
import android.media.ExifInterface as PlatformExifInterface

class ExifInterface(inputStream: InputStream) {
    private val exif = PlatformExifInterface(inputStream)

    /** The tag's value as an Int, or [defaultValue] when the image doesn't carry it. */
    fun getAttributeInt(tag: String, defaultValue: Int): Int = exif.getAttributeInt(tag, defaultValue)

    companion object {
        const val TAG_ORIENTATION = PlatformExifInterface.TAG_ORIENTATION
        const val ORIENTATION_NORMAL = PlatformExifInterface.ORIENTATION_NORMAL
        const val ORIENTATION_FLIP_HORIZONTAL = PlatformExifInterface.ORIENTATION_FLIP_HORIZONTAL
        const val ORIENTATION_ROTATE_180 = PlatformExifInterface.ORIENTATION_ROTATE_180
        const val ORIENTATION_FLIP_VERTICAL = PlatformExifInterface.ORIENTATION_FLIP_VERTICAL
        const val ORIENTATION_TRANSPOSE = PlatformExifInterface.ORIENTATION_TRANSPOSE
        const val ORIENTATION_ROTATE_90 = PlatformExifInterface.ORIENTATION_ROTATE_90
        const val ORIENTATION_TRANSVERSE = PlatformExifInterface.ORIENTATION_TRANSVERSE
        const val ORIENTATION_ROTATE_270 = PlatformExifInterface.ORIENTATION_ROTATE_270
    }
}
