/*
 * Small helpers shared by the server-backed screens: reading a JSON array as a list of objects,
 * formatting a server timestamp as a local date, and checking
 * that the signed-in owner a screen captured is still the current one.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** The objects of the array in order; entries that are not objects are skipped. */
fun objects(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

/** Same as [objects], as an extension. */
@JvmName("objectsOf")
fun JSONArray?.objects(): List<JSONObject> = objects(this)

/** An ISO-8601 server timestamp as local "yyyy-MM-dd HH:mm"; text that does not parse is returned as is. */
fun serverDate(value: String): String = runCatching {
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value))
}.getOrDefault(value)

/** Same as [serverDate], as an extension. */
@JvmName("serverDateOf")
fun String.serverDate(): String = serverDate(this)

/**
 * True while the session is still logged in to the same server and account, with the same
 * read-cache epoch, as when origin, account and epoch were captured.
 */
internal fun ownerCurrent(origin: String, server: ServerSession, account: String, epoch: Long): Boolean =
    server.loggedIn && origin == server.baseUrl && account == server.profile?.optString("id").orEmpty() &&
        epoch == server.readCacheEpoch

/** True while the read cache still belongs to the current server and account. */
internal fun ownerCurrent(readCache: ServerReadCache): Boolean = readCache.isCurrent()
