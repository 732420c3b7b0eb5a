/*
 * Small readers for server JSON rows used by the record and notice screens: a path segment
 * encoder and the inbox group a notification row belongs to.
 */
package com.altanex.comic.ui.screens

import java.net.URLEncoder
import org.json.JSONObject

/** Encodes one path segment, so an id with "/" or spaces stays one segment. */
internal fun encoded(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

/**
 * The inbox group of a notification row, from its category (or kind): likes, comments, favorites
 * and follows are "互动通知", credit and payment rows "充值通知", generation and review rows
 * "创作结果通知", the rest "系统通知".
 */
internal fun category(row: JSONObject): String = when (row.optString("category").ifBlank { row.optString("kind") }.uppercase()) {
    "LIKE", "COMMENT", "FAVORITE", "FOLLOW", "REPLY", "INTERACTION" -> "互动通知"
    "CREDITS", "PAYMENT", "MEMBERSHIP", "RECHARGE" -> "充值通知"
    "TASK", "GENERATION", "PUBLISH", "REVIEW" -> "创作结果通知"
    else -> "系统通知"
}

internal fun noticeCategory(row: JSONObject): String = category(row)
