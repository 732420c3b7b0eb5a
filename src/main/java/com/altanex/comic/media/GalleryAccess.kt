/*
 * Names three access states, FULL, PARTIAL and DENIED, with no behaviour attached.
 */
package com.altanex.comic.media

enum class GalleryAccess { FULL, PARTIAL, DENIED }
