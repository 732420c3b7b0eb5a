/*
 * Stores JSON rows and objects as serialized strings and parses them back on read. A miss or an
 * ignored write returns null.
 */
package com.altanex.comic.ui.screens

import org.json.JSONArray
import org.json.JSONObject

internal fun ServerReadCache.readRows(key: String): List<JSONObject>? = get(key)?.let { objects(JSONArray(it)) }
internal fun ServerReadCache.saveRows(key: String, rows: List<JSONObject>) = put(key, JSONArray(rows).toString())
internal fun ServerReadCache.readObject(key: String): JSONObject? = get(key)?.let { JSONObject(it) }
internal fun ServerReadCache.saveObject(key: String, value: JSONObject) = put(key, value.toString())
