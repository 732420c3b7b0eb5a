/*
 * Turns a notice time into a label: just now, or minutes or hours ago within a day; older notices
 * get a date that drops the year in the current year. The string overload parses ISO-8601 first.
 */
package com.altanex.comic.model

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

fun noticeTimeLabel(
    createdAt: Instant,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    // A createdAt later than now gives negative seconds, which misses every range and falls
    // through to the date.
    val seconds = Duration.between(createdAt, now).seconds
    return when {
        seconds in 0..59 -> "刚刚"
        // Division floors, so 3599 seconds reads as 59 minutes.
        seconds in 60..3599 -> "${seconds / 60}分钟前"
        seconds in 3600..86399 -> "${seconds / 3600}小时前"
        else -> {
            val zoned = createdAt.atZone(zone)
            val currentYear = now.atZone(zone).year
            DateTimeFormatter.ofPattern(if (zoned.year == currentYear) "MM-dd" else "yyyy-MM-dd").format(zoned)
        }
    }
}

// Falls back to the raw text when it is not an ISO-8601 instant.
fun noticeTimeLabel(raw: String): String = runCatching { noticeTimeLabel(Instant.parse(raw)) }.getOrDefault(raw)
