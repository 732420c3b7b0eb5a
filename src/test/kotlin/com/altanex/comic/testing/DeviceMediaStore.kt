/*
 * The device's media store for tests: a content provider on the "media" authority that keeps the
 * images and videos the app saves (and the ones a test puts there) in memory with their bytes in
 * temporary files, served through the ordinary content resolver: insert, query of a collection or
 * an item, open for reading or writing, update and delete. Pending entries are left out of queries
 * as Android does.
 */
package com.altanex.comic.testing

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

class DeviceMediaStore : ContentProvider() {
    /** One saved item: its collection ("images" or "video"), columns and bytes. */
    class Item(val id: Long, val kind: String, val values: ContentValues, val file: File) {
        val mimeType: String get() = values.getAsString(MediaStore.MediaColumns.MIME_TYPE).orEmpty()
        val pending: Boolean get() = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 1
        val bytes: ByteArray get() = file.readBytes()
    }

    val items = linkedMapOf<Long, Item>()
    private var nextId = 1L

    override fun onCreate(): Boolean = true

    private fun kind(uri: Uri): String = if ("video" in uri.pathSegments) "video" else "images"

    private fun item(uri: Uri): Item? = uri.lastPathSegment?.toLongOrNull()?.let { items[it] }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        val file = File.createTempFile("media-$id-", ".bin").apply { deleteOnExit() }
        items[id] = Item(id, kind(uri), ContentValues(values ?: ContentValues()), file)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE)
        val rows = item(uri)?.let { listOf(it) } ?: items.values.filter { it.kind == kind(uri) && !it.pending }.sortedByDescending { it.id }
        return MatrixCursor(columns).apply {
            rows.forEach { row ->
                addRow(
                    columns.map { column ->
                        when (column) {
                            MediaStore.MediaColumns._ID -> row.id
                            MediaStore.MediaColumns.SIZE -> row.file.length()
                            MediaStore.MediaColumns.DATE_MODIFIED -> row.values.getAsLong(column) ?: (row.id + 1_700_000_000L)
                            MediaStore.MediaColumns.BUCKET_ID -> row.values.getAsString(column) ?: "1"
                            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME -> row.values.getAsString(column) ?: "Camera"
                            else -> row.values.get(column)
                        }
                    }.toTypedArray(),
                )
            }
        }
    }

    override fun getType(uri: Uri): String? = item(uri)?.mimeType

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val item = item(uri) ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(item.file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val item = item(uri) ?: return 0
        values?.let(item.values::putAll)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        if (item(uri)?.let { items.remove(it.id) } != null) 1 else 0

    /** Puts an image with [bytes] into the store, as if the camera had saved it. */
    fun addImage(name: String, bytes: ByteArray, mimeType: String = "image/png"): Uri {
        val uri = insert(
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            },
        )
        items.getValue(ContentUris.parseId(uri)).file.writeBytes(bytes)
        return uri
    }

    companion object {
        /** Installs a fresh store as the device's media provider. */
        fun install(): DeviceMediaStore = Robolectric.buildContentProvider(DeviceMediaStore::class.java).create(MediaStore.AUTHORITY).get()
    }
}
