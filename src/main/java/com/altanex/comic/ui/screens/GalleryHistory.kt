/*
 * Maps stored local assets to gallery media and deletes private gallery-import copies once nothing
 * refers to them. Deletion needs a file URI with a source id, whose file sits in a UUID-named
 * folder directly under filesDir/gallery-imports and is named asset-N with a known extension. It
 * is skipped when the selection's source URI or any kept asset matches, either by equal URI or by
 * the same canonical file. Any thrown exception yields false.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.net.Uri
import com.altanex.comic.media.GalleryMedia
import com.altanex.comic.media.GallerySelection
import com.altanex.comic.model.LocalAsset
import java.io.File
import java.util.UUID

internal fun LocalAsset.toGalleryMedia(): GalleryMedia = GalleryMedia(
    uri = Uri.parse(uri),
    name = title.ifBlank { "未命名作品" },
    mimeType = if (video) "video/mp4" else "image/jpeg",
    sourceId = id.toString(),
)

// Deletes the private "gallery-imports" copy of a selection when neither its source nor any kept asset still points at it.
internal fun releaseUnusedGalleryHistoryCopy(context: Context, selection: GallerySelection, assets: List<LocalAsset>): Boolean {
    if (selection.source.sourceId == null || selection.uri.scheme != "file") return false
    return runCatching {
        val path = selection.uri.path ?: return false
        // The path is canonicalised first, as filesDir usually runs through a symlink; the checks
        // below then confine the delete to the imports folder.
        val file = File(path).canonicalFile
        val parent = file.parentFile ?: return@runCatching false
        if (parent.parentFile?.canonicalFile != File(context.filesDir, "gallery-imports").canonicalFile) return@runCatching false
        if (!Regex("[a-fA-F0-9-]{36}").matches(parent.name) || !Regex("asset-[0-9]+\\.(jpg|png|webp|mp4|webm)").matches(file.name)) return@runCatching false
        // This throws on a name the regex accepted but UUID parsing rejects, which makes the
        // result false.
        UUID.fromString(parent.name)
        if (releaseUnusedGalleryHistoryCopySameFile(selection, file, selection.source.uri)) return@runCatching false
        if (assets.any { releaseUnusedGalleryHistoryCopySameFile(selection, file, Uri.parse(it.uri)) }) return@runCatching false
        val deleted = file.isFile && file.delete()
        if (deleted && parent.list()?.isEmpty() == true) parent.delete()
        deleted
    }.getOrDefault(false)
}

private fun releaseUnusedGalleryHistoryCopySameFile(selection: GallerySelection, file: File, uri: Uri): Boolean =
    uri == selection.uri || (uri.scheme == "file" && uri.path?.let { File(it).canonicalFile == file.canonicalFile } == true)
