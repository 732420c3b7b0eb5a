/*
 * Stand-in for androidx.core.content.FileProvider (served only as an AAR): shares files under the
 * app's files and cache folders as content://<authority>/<root>/<relative path> URIs and opens
 * them for the resolver. Registered in the manifest under "<package>.files".
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    private fun fileOf(uri: Uri): File {
        val context = requireNotNull(context)
        val segments = uri.pathSegments
        val root = roots(context)[segments.first()] ?: throw IllegalArgumentException("Unknown root in $uri")
        val file = File(root, segments.drop(1).joinToString("/")).canonicalFile
        // A path that resolves outside its root fails here with IllegalArgumentException, where
        // androidx FileProvider throws SecurityException.
        require(file.path.startsWith(root.canonicalPath)) { "Outside its root: $uri" }
        return file
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileOf(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns, 1).apply {
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else file.name })
        }
    }

    /**
     * Gives null for an unknown or missing extension, where androidx FileProvider answers
     * application/octet-stream.
     */
    override fun getType(uri: Uri): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.lastPathSegment?.substringAfterLast('.', ""))

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
        throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = if (fileOf(uri).delete()) 1 else 0

    companion object {
        /**
         * The roots are fixed to the files and cache folders, where androidx FileProvider reads
         * them from the provider's XML paths meta-data.
         */
        private fun roots(context: Context) = mapOf("files" to context.filesDir, "cache" to context.cacheDir)

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context).entries
                .firstOrNull { path.startsWith(it.value.canonicalPath + File.separator) }
                ?.let { it.key to it.value }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val relative = path.removePrefix(root.canonicalPath + File.separator)
            return Uri.Builder().scheme("content").authority(authority).appendPath(name)
                .appendEncodedPath(relative.split(File.separator).joinToString("/") { Uri.encode(it) }).build()
        }
    }
}
