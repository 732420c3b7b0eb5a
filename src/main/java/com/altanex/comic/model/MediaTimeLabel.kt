/*
 * Formats a millisecond duration as zero-padded minutes and seconds.
 */
package com.altanex.comic.model

fun mediaTimeLabel(durationMs: Long): String {
    if (durationMs <= 0L) return "--:--"
    val seconds = durationMs / 1000L
    // Leftover milliseconds are dropped and minutes are not capped: 65999 gives "01:05" and
    // 3600000 gives "60:00".
    return (seconds / 60L).toString().padStart(2, '0') + ":" + (seconds % 60L).toString().padStart(2, '0')
}
