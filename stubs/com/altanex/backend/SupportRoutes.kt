/*
 * Stand-in for the app's backend (AltaNex's server, which can't be had here): support endpoints.
 * Feedback, reports and privacy requests are kept as tickets the account can list by status and
 * open; daily tasks can be claimed once a day for a few credits; the ark asset endpoints answer
 * from the account's own media and groups.
 */
package com.altanex.backend

import kotlinx.serialization.json.JsonObject

private fun Store.ticketRow(t: Ticket): JsonObject = obj(
    "id" to t.id,
    // A privacy request's kind is the one it was filed with (DELETE, EXPORT, CORRECT...).
    "kind" to (t.fields.str("kind") ?: t.kind),
    "status" to t.status,
    "ticket_no" to "T" + t.createdAt.toString().takeLast(8),
    "title" to (t.fields.str("title") ?: t.fields.str("reason") ?: t.fields.str("type")),
    "body" to (t.fields.str("content") ?: t.fields.str("body") ?: t.fields.str("description") ?: t.fields.str("detail")).orEmpty(),
    "fields" to t.fields,
    "reply" to t.reply,
    "created_at" to iso(t.createdAt),
    "submittedAt" to iso(t.createdAt),
    // A ticket is submitted once and changed by no endpoint: its filing is its last update.
    "updatedAt" to iso(t.createdAt),
    "lastSubmittedAt" to iso(t.createdAt),
)

internal fun BackendStandIn.supportRoutes() {
    val s = store
    for (kind in listOf("feedback", "reports", "privacy-requests")) {
        route("POST", "/api/client/$kind") { call ->
            val me = call.me()
            if (kind == "reports") {
                val target = call.str("targetId") ?: call.str("postId") ?: call.str("commentId") ?: call.str("userId")
                if (target.isNullOrBlank()) fail(400, "TARGET_REQUIRED", "请选择举报对象")
            }
            if (call.json.isEmpty()) fail(400, "EMPTY", "请填写内容")
            call.json.arrOrNull("attachments")?.forEach { a ->
                val id = (a as? kotlinx.serialization.json.JsonPrimitive)?.content
                if (s.media[id]?.ownerId != me.id) fail(400, "ATTACHMENT_INVALID", "附件无效")
            }
            val t = Ticket(s.id(), kind, me.id, call.json, s.now())
            s.tickets[t.id] = t
            val row = s.ticketRow(t)
            // The row at the top (ticket_no, id...), and under data.ticket and ticket.
            JsonObject(row + obj("data" to obj("ticket" to row), "ticket" to row))
        }
        route("GET", "/api/client/$kind") { call ->
            val me = call.me()
            val status = call.query["status"]?.takeIf { it.isNotBlank() && it != "ALL" }
            val rows = s.tickets.values.filter { it.accountId == me.id && it.kind == kind && (status == null || it.status == status) }
                .sortedByDescending { it.createdAt }.map { s.ticketRow(it) }
            if (kind == "privacy-requests" && call.query["page"] == null) rows else obj("items" to call.pageOf(rows, 30), "total" to rows.size)
        }
        route("GET", "/api/client/$kind/{id}") { call ->
            s.ticketRow(s.tickets[call.param("id")]?.takeIf { it.accountId == call.me().id && it.kind == kind } ?: fail(404, "TICKET_NOT_FOUND", "记录不存在"))
        }
    }

    // A day runs by Beijing time. Check-in is done by opening the tasks; the create and publish
    // tasks are done once the account has started a generation or published a work that day.
    fun day() = ((s.now() + 8 * 3_600_000L) / 86_400_000L)
    fun completed(me: Account, condition: String): Boolean {
        val today = day()
        fun isToday(at: Long) = (at + 8 * 3_600_000L) / 86_400_000L == today
        return when (condition) {
            "GENERATE" -> s.tasks.values.any { it.accountId == me.id && isToday(it.createdAt) }
            "PUBLISH" -> s.posts.values.any { it.authorId == me.id && !it.deleted && isToday(it.createdAt) }
            else -> true
        }
    }
    route("GET", "/api/client/daily") { call ->
        val me = call.me()
        dailyTasks.map { (id, title, credits, condition) ->
            obj("id" to id, "title" to title, "credits" to credits, "claimed" to ((me.id to "$id:${day()}") in s.dailyClaims),
                "completed" to completed(me, condition), "config_json" to """{"condition":"$condition","credits":$credits}""")
        }
    }
    route("POST", "/api/client/daily/{id}/claim") { call ->
        val me = call.me()
        val (id, title, credits, condition) = dailyTasks.firstOrNull { it.id == call.param("id") } ?: fail(404, "TASK_NOT_FOUND", "任务不存在")
        if (!completed(me, condition)) fail(409, "TASK_NOT_COMPLETED", "任务尚未完成")
        if (!s.dailyClaims.add(me.id to "$id:${day()}")) fail(409, "ALREADY_CLAIMED", "今天已领取")
        s.credit(me, credits, title)
        obj("claimed" to true, "credits" to me.credits, "amount" to credits)
    }
    route("GET", "/api/client/credits") { call ->
        val me = call.me()
        call.pageOf(s.ledger.filter { it.accountId == me.id }.sortedByDescending { it.createdAt }.map {
            obj("id" to it.id, "amount" to it.amount, "balance" to it.balance, "reason" to it.reason, "title" to it.reason, "created_at" to java.time.Instant.ofEpochMilli(it.createdAt).toString())
        })
    }
}

private data class DailyTask(val id: String, val title: String, val credits: Long, val condition: String)

private val dailyTasks = listOf(
    DailyTask("check-in", "每日签到", 5L, "CHECK_IN"),
    DailyTask("generate", "完成一次创作", 10L, "GENERATE"),
    DailyTask("publish", "发布一个作品", 20L, "PUBLISH"),
)
