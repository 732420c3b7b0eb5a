/*
 * Keeps a short list of recent searches for each origin and account in private shared preferences,
 * saved as a JSON array under a hashed key. record goes through read, moves the query to the front
 * and writes the list back. read trims, dedupes and caps the entries on every load. A blank origin
 * or account turns storage off completely.
 */
package com.altanex.comic.data

import android.content.Context
import android.content.SharedPreferences
import com.altanex.comic.ui.screens.SEARCH_HISTORY_LIMIT
import com.altanex.comic.ui.screens.SEARCH_QUERY_LIMIT
import org.json.JSONArray
import java.security.MessageDigest

class SearchHistoryStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "search_history_v1",
        Context.MODE_PRIVATE,
    )

    fun read(
        origin: String,
        account: String,
    ): List<String> {
        val identity = key(origin, account) ?: return emptyList()
        // Stored text that will not parse falls back to an empty list instead of throwing.
        return runCatching {
            val array = JSONArray(preferences.getString(identity, "[]"))
            List(array.length()) { index ->
                array.optString(index).trim().take(SEARCH_QUERY_LIMIT)
            }.filter(String::isNotBlank).distinct().take(SEARCH_HISTORY_LIMIT)
        }.getOrDefault(emptyList())
    }

    fun record(
        origin: String,
        account: String,
        submitted: String,
    ): List<String> {
        val identity = key(origin, account) ?: return emptyList()
        val query = submitted.trim().take(SEARCH_QUERY_LIMIT)
        val current = read(origin, account)
        // Blank input writes nothing and returns the stored list.
        if (query.isEmpty()) return current
        // Current [b, a] with query a gives [a, b]: a repeated query moves to the front, and the
        // list is capped at ten.
        val updated = (listOf(query) + current.filterNot { it == query }).take(SEARCH_HISTORY_LIMIT)
        preferences.edit().putString(
            identity,
            JSONArray(updated).toString(),
        ).apply()
        return updated
    }

    fun clear(
        origin: String,
        account: String,
    ) {
        val identity = key(origin, account) ?: return
        preferences.edit().remove(identity).apply()
    }

    // Preference key: hex SHA-256 of the normalized origin and account, or null when either is blank.
    private fun key(
        origin: String,
        account: String,
    ): String? {
        if (origin.isBlank() || account.isBlank()) {
            return null
        }
        // The JSON array keeps the two fields apart, so splitting the same text differently gives
        // different keys.
        val source = JSONArray()
            .put(origin.trimEnd('/'))
            .put(account)
            .toString()
        return MessageDigest.getInstance("SHA-256")
            .digest(source.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
    }
}
