/*
 * Holds the picker's tab flag, album name and filter label.
 */
package com.altanex.comic.ui.screens

data class GalleryPickerViewState(val historyTab: Boolean = false, val album: String = "", val filter: String = "全部")
