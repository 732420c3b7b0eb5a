/*
 * Parses a task JSON record for a SEEDREAM image batch or a SEEDANCE video batch into a checked
 * summary of item outcomes and credit accounting, and turns that summary into progress and credit
 * texts. read is the only path from raw JSON. It checks the output summary against the task's
 * parameters and cost, and returns null on any mismatch or thrown exception. The two text
 * properties are rebuilt from the stored fields on every access.
 */
package com.altanex.comic.model

import org.json.JSONObject

data class GenerationBatchSummary(
    val requestedCount: Int,
    val storedCount: Int,
    val failedCount: Int,
    val cancelledCount: Int,
    val unknownCount: Int,
    val pendingCount: Int,
    val unitCost: Long,
    val refundedCredits: Long,
    val refundRequestedCredits: Long,
    val netCredits: Long,
    val complete: Boolean,
    val video: Boolean = false
) {
    private val unit: String get() = if (video) "" else ""

    /**
     * The stored/requested segment is always present, and each other count is appended only when
     * it is positive.
     */
    val progressText: String
        get() = buildList {
            add("" + storedCount + "/" + requestedCount + " " + unit)
            if (pendingCount > 0) {
                add("$pendingCount $unit" + "")
            }
            if (failedCount > 0) {
                add("$failedCount $unit" + "")
            }
            if (cancelledCount > 0) {
                add("$cancelledCount $unit" + "")
            }
            if (unknownCount > 0) {
                add("$unknownCount $unit" + "")
            }
        }.joinToString("")

    /**
     * Can be an empty string when nothing was refunded, no refund shortfall exists and no item is
     * unknown.
     */
    val creditText: String
        get() = buildList {
            if (refundedCredits > 0) {
                add("" + refundedCredits + "")
            }
            // Reports the shortfall between requested and actual refunds; for example, 20
            // requested and 15 refunded gives 5.
            if (refundRequestedCredits > refundedCredits) {
                add("${refundRequestedCredits - refundedCredits} 算力已按原权益处理，未增加当前可用余额")
            }
            if (unknownCount > 0) {
                add("${if (video) "" else ""}不会重复生成")
            }
        }.joinToString("")

    companion object {
        fun read(task: JSONObject?): GenerationBatchSummary? {
            return runCatching {
                // A return inside the runCatching lambda exits read directly, and getOrNull turns
                // any parsing exception into null.
                if (task == null) return null
                val inputs = JSONObject(task.optString("parameters_json", "{}"))
                val provider = inputs.optString("provider")
                val image = provider == "SEEDREAM"
                val video = provider == "SEEDANCE"
                if ((!image && !video) || inputs.optInt("batchVersion") != 1) return null
                val mode = task.optString("mode")
                // The mode must end with VIDEO exactly when the provider is SEEDANCE.
                if (video != mode.endsWith("VIDEO")) return null
                val output = task.optJSONObject("outputSummary") ?: return null
                // Accepts only numeric JSON values that are whole numbers
                fun whole(name: String): Long? =
                    output.opt(name).let { it as? Number }?.toString()?.toLongOrNull()
                if (whole("batchVersion") != 1L) return null
                // A video batch allows 1..4 items and an image batch allows 1..9, and the next
                // check requires this to equal the requested count parameter.
                val requested = whole("requestedCount")?.takeIf { it in 1..if (video) 4L else 9L } ?: return null
                if (requested != inputs.optInt("count").toLong()) return null
                val counts = listOf("storedCount", "failedCount", "cancelledCount", "unknownCount", "pendingCount")
                    .map { whole(it)?.takeIf { value -> value in 0..requested } ?: return null }
                // The five outcomes must account for every requested item exactly once.
                if (counts.sum() != requested) return null
                // Keeps the batch total within 1,000,000; for example, 9 items allow a unit cost
                // of at most 111111.
                val unitCost = whole("unitCost")?.takeIf { it in 1..(1_000_000 / requested) } ?: return null
                val refunded = whole("refundedCredits")?.takeIf { it in 0..(requested * unitCost) } ?: return null
                // For example, 2 failed and 1 cancelled items at unit cost 10 cap the requested
                // refund at 30, and it can never be below the amount actually refunded.
                val requestedRefund =
                    whole("refundRequestedCredits")?.takeIf { it in refunded..((counts[1] + counts[2]) * unitCost) } ?: return null
                // Net must be the total minus refunds: 3 items at 10 credits with 20 refunded
                // gives 10.
                val net = whole("netCredits")?.takeIf { it == requested * unitCost - refunded } ?: return null
                // A missing cost defaults to -1, which never equals a positive total, so the task
                // is rejected.
                if (task.optLong("cost", -1) != requested * unitCost) return null
                val complete = output.opt("complete") as? Boolean ?: return null
                // The batch counts as complete exactly when no item is unknown or pending.
                if (complete != (counts[3] == 0L && counts[4] == 0L)) return null
                GenerationBatchSummary(
                    requested.toInt(),
                    counts[0].toInt(),
                    counts[1].toInt(),
                    counts[2].toInt(),
                    counts[3].toInt(),
                    counts[4].toInt(),
                    unitCost,
                    refunded,
                    requestedRefund,
                    net,
                    complete,
                    video
                )
            }.getOrNull()
        }
    }
}
