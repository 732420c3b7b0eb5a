/*
 * Click callback object; invoking it calls onToggle with the gallery item captured at
 * construction.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.media.GalleryMedia

internal class GalleryPreviewToggleClick(private val onToggle: (GalleryMedia) -> Unit, private val item: GalleryMedia) : () -> Unit {
    override fun invoke() = onToggle(item)
}
