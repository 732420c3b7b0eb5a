/*
 * Builds the gallery picker's dropdown menu items. It offers an album reset, optional media-type
 * filters, one item per album found in the loaded candidates, and then system-picker and load-more
 * actions. Every item closes the menu by setting menu to false. Selection items also pass an
 * updated copy of current to galleryPickerPanelUpdate.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.altanex.comic.media.GalleryMedia
import com.altanex.comic.media.GalleryPickerConfig

internal class GalleryPickerDropdownContent(
    val viewState: GalleryPickerViewState,
    val onViewStateChange: (GalleryPickerViewState) -> Unit,
    val localHistoryTab: MutableState<Boolean>,
    val localAlbum: MutableState<String>,
    val localFilter: MutableState<String>,
    val current: GalleryPickerViewState,
    val config: GalleryPickerConfig,
    val candidates: List<GalleryMedia>,
    val onSystemPicker: () -> Unit,
    val hasMore: Boolean,
    val onLoadMore: () -> Unit,
    val menu: MutableState<Boolean>,
    val filter: String,
    val album: String,
) {
    @Composable
    fun ColumnScope.Content() {
        // Sets album to an empty string and keeps current's filter unchanged.
        DropdownMenuItem(
            text = { Text("全部") },
            onClick = {
                galleryPickerPanelUpdate(viewState, onViewStateChange, localHistoryTab, localAlbum, localFilter, current.copy(album = ""))
                menu.value = false
            },
        )
        // Type filters appear only when both images and videos are allowed; allowImages is read
        // from config.forSystemMedia(), allowVideos from config directly.
        if (config.forSystemMedia().allowImages && config.allowVideos) {
            // Each label string itself becomes the new filter value, and DropdownItemContent
            // receives it together with the active filter.
            listOf(
                "全部",
                "图片",
                "视频",
            ).forEach { it ->
                DropdownMenuItem(
                    text = { DropdownItemContent(it, filter) },
                    onClick = { galleryPickerPanelUpdate(viewState, onViewStateChange, localHistoryTab, localAlbum, localFilter, current.copy(filter = it)); menu.value = false },
                )
            }
        }
        // Blank bucket ids are skipped, and groupBy keeps first-seen order, so albums follow
        // candidate order; e.g. ids a, b, a yield two items, a then b, with a's item holding two
        // media.
        candidates.filter { it.bucketId.isNotBlank() }.groupBy { it.bucketId }.forEach { (bucketId, items) ->
            DropdownMenuItem(
                text = { AlbumItemContent(items, album, bucketId) },
                onClick = { galleryPickerPanelUpdate(viewState, onViewStateChange, localHistoryTab, localAlbum, localFilter, current.copy(album = bucketId)); menu.value = false },
            )
        }
        DropdownMenuItem(
            text = { Text("系统图库") },
            onClick = { menu.value = false; onSystemPicker() },
        )
        if (hasMore) {
            DropdownMenuItem(
                text = { Text("更多") },
                onClick = { menu.value = false; onLoadMore() },
            )
        }
    }
}
