/*
 * Keeps a shared-work link that arrived in a VIEW intent, so it can be handled later, even after a
 * restart. The raw URL and the time it arrived are saved in private preferences. The link is
 * handed back for up to seven days and cleared once it has been handled.
 */
package com.altanex.comic.data

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.time.Instant

class SharedWorkHandoff(context: Context, private val origin: String) {
    private val preferences = context.getSharedPreferences("shared_work_handoff", Context.MODE_PRIVATE)

    fun receive(intent: Intent): SharedWorkLink? {
        val action = intent.action
        if (action != Intent.ACTION_VIEW) return null
        val raw = intent.dataString
        val parsed = SharedWorkLink.parse(raw, origin)
        if (parsed == null) return null
        // Only links that parse for this origin are saved, and a new link replaces the earlier
        // one.
        preferences.edit().putString("url", raw).putLong("received_at", Instant.now().epochSecond).apply()
        return parsed
    }

    fun pending(): SharedWorkLink? {
        val receivedAt = preferences.getLong("received_at", 0)
        val age = Instant.now().epochSecond - receivedAt
        // Rejects links older than 604,800 seconds (seven days) and negative ages from a clock set
        // back. When nothing is stored the time defaults to 0, which makes the age far too large.
        if (age !in 0..604_800) return null
        return SharedWorkLink.parse(preferences.getString("url", null), origin)
    }

    fun finish(link: SharedWorkLink) {
        // Clears only when the stored link still equals the handled one, so a newer link that
        // arrived meanwhile is kept. Expired data is left in place.
        if (pending() == link) preferences.edit().clear().apply()
    }
}
