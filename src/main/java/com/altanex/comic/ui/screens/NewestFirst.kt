/*
 * Comparator that orders notices by time descending, so newer ones come first.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.model.VirtualNotice

private class NewestFirst<T> : Comparator<VirtualNotice> {
    override fun compare(a: VirtualNotice, b: VirtualNotice) = compareValues(b.time, a.time)
}
