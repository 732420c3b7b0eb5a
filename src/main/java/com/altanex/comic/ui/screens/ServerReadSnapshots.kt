/*
 * Stores JSON rows and objects as serialized strings and parses them back on read. A miss or an
 * ignored write returns null.
 */
package com.altanex.comic.ui.screens

import org.json.JSONArray
import org.json.JSONObject

internal fun ServerReadCache.readRows(key: String): List<JSONObject>? = get(key)?.let { objects(JSONArray(it)) }
internal fun ServerReadCache.saveRows(key: String, rows: List<JSONObject>) = put(key, JSONArray(rows).toString())
@JvmName("readCachedRows")
internal fun readRows(cache: ServerReadCache, key: String): List<JSONObject>? = cache.readRows(key)
@JvmName("saveCachedRows")
internal fun saveRows(cache: ServerReadCache, key: String, rows: List<JSONObject>) = cache.saveRows(key, rows)
internal fun ServerReadCache.readObject(key: String): JSONObject? = get(key)?.let { JSONObject(it) }
internal fun ServerReadCache.saveObject(key: String, value: JSONObject) = put(key, value.toString())
