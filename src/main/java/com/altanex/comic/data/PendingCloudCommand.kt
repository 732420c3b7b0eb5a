/*
 * The original cloud request a pending submission resends: the tasks endpoint of its provider and
 * the journaled body, parsed from the stored JSON.
 */
package com.altanex.comic.data

import org.json.JSONObject

class PendingCloudCommand(
    val path: String,
    val body: JSONObject,
) {
    companion object {
        /**
         * Fails when the JSON is malformed, its requestKey is blank or its provider is neither the
         * video provider (SEEDANCE) nor the image provider (SEEDREAM).
         */
        fun parse(payload: String): PendingCloudCommand {
            val body = JSONObject(payload)
            check(body.optString("requestKey").isNotBlank()) { "原请求记录异常，请保留应用数据并联系管理员" }
            val kind = when (body.optString("provider")) {
                "SEEDANCE" -> "videos"
                "SEEDREAM" -> "images"
                else -> error("原生成通道已移除")
            }
            return PendingCloudCommand("/api/client/$kind/tasks", body)
        }
    }
}
