/*
 * Stand-in for the app's backend (AltaNex's server, which can't be had here): media and creation
 * endpoints. Multipart uploads (checked against their SHA-256), moderation (passes on the first
 * poll), content and private previews with byte ranges and HEAD, the library (list, delete, trash,
 * restore, storage), style catalog, price quotes by the app's GenerationPricePolicy rules, and
 * generation tasks that move QUEUED -> RUNNING -> SUCCEEDED as the client polls and then hold
 * placeholder PNG images or a tiny placeholder MP4. Templates are kept per account. Reference
 * asset (Ark) groups, assets and identity verifications are kept per account too: assets are made
 * from the account's own approved media, and a verification is verified when the app polls it.
 */
package com.altanex.backend

import com.altanex.backend.BackendStandIn.Auth
import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private const val STORAGE_LIMIT = 2L * 1024 * 1024 * 1024

internal fun Store.mediaRow(m: Media): JsonObject = obj(
    "id" to m.id,
    "media_id" to m.id,
    "mime_type" to m.type,
    "type" to if (m.video) "VIDEO" else "IMAGE",
    "purpose" to m.purpose,
    "size" to m.bytes.size,
    "width" to m.width,
    "height" to m.height,
    "url" to mediaUrl(m.id),
    "state" to m.state,
    "moderation" to moderation(m),
    "favorite" to m.favorite,
    "task_id" to m.taskId,
    "source" to if (m.purpose == "RESULT") "GENERATED" else "UPLOAD",
    "filename" to "${m.id}.${m.type.substringAfter('/')}",
    "original_name" to "${m.id}.${m.type.substringAfter('/')}",
    "prompt" to m.taskId?.let { tasks[it]?.request?.str("prompt") },
    "mode" to m.taskId?.let { tasks[it]?.request?.str("mode") },
    "parameters_json" to m.taskId?.let { tasks[it]?.request?.toString() },
    "created_at" to iso(m.createdAt),
    "deleted_at" to m.deletedAt?.let(::iso),
    "restorable" to (m.deletedAt != null),
    "deleted" to (m.deletedAt != null),
    "version" to 1,
)

internal fun moderation(m: Media): JsonObject =
    obj("allowed" to (m.state == "APPROVED"), "state" to m.state, "privatePreviewAllowed" to true)

/** Whether viewer may fetch media m (private previews: the owner only). */
private fun Store.canSee(m: Media, viewer: Account, privatePreview: Boolean): Boolean {
    if (m.purged) return false
    if (m.ownerId == viewer.id) return true
    if (privatePreview || m.deletedAt != null || m.state != "APPROVED") return false
    return posts.values.any { it.mediaId == m.id && !it.deleted && !blocks(it.authorId, viewer.id) } ||
        accounts.values.any { it.active && (it.avatar == m.id || it.background == m.id) }
}

/** The credits a generation request costs, by the app's GenerationPricePolicy rules. */
internal fun price(video: Boolean, body: JsonObject): Triple<Long, Long, Int> {
    val count = (body.long("count") ?: 1L).toInt()
    val quality = body.str("quality").orEmpty()
    val unit = if (!video) {
        if (count !in 1..4) fail(400, "INVALID_COUNT", "当前图片模型不支持所选数量")
        val multiplier = when (quality) {
            "2k高清" -> 2
            "1k标清" -> 1
            else -> fail(400, "INVALID_QUALITY", "当前图片模型不支持所选画质")
        }
        10L * multiplier
    } else {
        if (count !in 1..2) fail(400, "INVALID_COUNT", "当前视频模型不支持所选数量")
        val duration = (body.long("duration") ?: 5L).toInt()
        if (duration !in 5..15) fail(400, "INVALID_DURATION", "视频时长需为 5 到 15 秒")
        val hundredths = when (quality) {
            "480P" -> 100
            "720P" -> 150
            "1080P" -> 200
            "4K" -> 400
            else -> fail(400, "INVALID_QUALITY", "当前视频模型不支持所选画质")
        }
        val audio = body.bool("audio") == true
        (5L * duration * hundredths * (if (audio) 2 else 1) + 99) / 100
    }
    return Triple(unit * count, unit, count)
}

/** Parses a multipart/form-data body into name -> (filename, content type, bytes). */
private fun multipart(call: Call): Map<String, Triple<String?, String?, ByteArray>> {
    val type = call.header("Content-Type").orEmpty()
    val boundary = type.substringAfter("boundary=", "").trim('"').takeIf { it.isNotBlank() }
        ?: fail(400, "BAD_MULTIPART", "上传格式无效")
    val body = call.bytes
    val text = String(body, Charsets.ISO_8859_1)
    val marker = "--$boundary"
    val parts = mutableMapOf<String, Triple<String?, String?, ByteArray>>()
    var index = text.indexOf(marker)
    while (index >= 0) {
        val start = index + marker.length
        if (text.startsWith("--", start)) break
        val headerEnd = text.indexOf("\r\n\r\n", start)
        val next = text.indexOf("\r\n$marker", headerEnd)
        if (headerEnd < 0 || next < 0) break
        val headers = text.substring(start, headerEnd)
        val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
        val filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
        val contentType = Regex("(?i)Content-Type:\\s*([^\r\n]+)").find(headers)?.groupValues?.get(1)?.trim()
        if (name != null) parts[name] = Triple(filename, contentType, body.copyOfRange(headerEnd + 4, next))
        index = next + 2
    }
    return parts
}

private fun imageSize(bytes: ByteArray): Pair<Int, Int> {
    if (bytes.size > 24 && bytes[1] == 'P'.code.toByte() && bytes[2] == 'N'.code.toByte()) {
        fun int(at: Int) = (bytes[at].toInt() and 0xFF shl 24) or (bytes[at + 1].toInt() and 0xFF shl 16) or
            (bytes[at + 2].toInt() and 0xFF shl 8) or (bytes[at + 3].toInt() and 0xFF)
        return int(16) to int(20)
    }
    return 0 to 0
}

internal fun BackendStandIn.creationRoutes() {
    val s = store

    route("POST", "/api/client/media") { call ->
        val me = call.me()
        val parts = multipart(call)
        val purpose = parts["purpose"]?.third?.toString(Charsets.UTF_8)?.trim() ?: "REFERENCE"
        if (purpose !in setOf("REFERENCE", "PRIVATE_REFERENCE", "ATTACHMENT", "PUBLISH")) fail(400, "INVALID_PURPOSE", "上传用途无效")
        val (filename, declared, bytes) = parts["file"] ?: fail(400, "FILE_REQUIRED", "请选择要上传的文件")
        if (bytes.isEmpty()) fail(400, "EMPTY_FILE", "文件为空")
        val limit = if (purpose == "PUBLISH") 104_857_600 else 26_214_400
        if (bytes.size > limit) fail(413, "FILE_TOO_LARGE", "文件过大")
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        parts["sha256"]?.third?.toString(Charsets.UTF_8)?.trim()?.let { if (it != digest) fail(400, "SHA256_MISMATCH", "文件校验失败，请重试") }
        val type = declared?.substringBefore(';')?.trim()?.takeIf { it != "application/octet-stream" }
            ?: java.net.URLConnection.guessContentTypeFromName(filename ?: "") ?: "application/octet-stream"
        val (w, h) = imageSize(bytes)
        val m = Media(s.id(), me.id, purpose, type, bytes, w, h, s.now())
        s.media[m.id] = m
        obj("id" to m.id, "sha256" to digest, "state" to m.state)
    }
    route("GET", "/api/client/media/{id}/moderation") { call ->
        val m = s.media[call.param("id")]?.takeIf { it.ownerId == call.me().id && !it.purged } ?: fail(404, "MEDIA_NOT_FOUND", "素材不存在或已删除")
        // The stand-in's review passes every file once it has been asked about.
        if (m.state == "PENDING" || m.state == "UNSCANNED") m.state = "APPROVED"
        moderation(m)
    }
    for (kind in listOf("content", "private-preview")) {
        route("GET", "/api/client/media/{id}/$kind") { call ->
            val me = call.me()
            val m = s.media[call.param("id")] ?: fail(404, "MEDIA_NOT_FOUND", "素材不存在或已删除")
            if (m.purged) fail(410, "MEDIA_GONE", "素材已删除")
            if (!s.canSee(m, me, kind == "private-preview")) fail(403, "FORBIDDEN", "没有权限查看该素材")
            val range = call.header("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
            if (range != null && m.video) {
                val total = m.bytes.size
                val start = range.groupValues[1].toInt()
                if (start >= total) return@route Reply.Bytes(416, m.type, ByteArray(0), mapOf("Content-Range" to "bytes */$total"))
                val end = minOf(range.groupValues[2].toIntOrNull() ?: (total - 1), total - 1)
                Reply.Bytes(206, m.type, m.bytes.copyOfRange(start, end + 1), mapOf("Content-Range" to "bytes $start-$end/$total", "Accept-Ranges" to "bytes"))
            } else {
                Reply.Bytes(200, m.type, m.bytes, mapOf("Accept-Ranges" to "bytes"))
            }
        }
    }
    route("GET", "/api/client/media") { call ->
        val me = call.me()
        val rows = s.media.values.filter { it.ownerId == me.id && it.deletedAt == null && !it.purged && it.purpose != "PRIVATE_REFERENCE" }
            .sortedByDescending { it.createdAt }.map { s.mediaRow(it) }
        call.pageOf(rows, 30)
    }
    route("GET", "/api/client/media/trash") { call ->
        val me = call.me()
        val rows = s.media.values.filter { it.ownerId == me.id && it.deletedAt != null && !it.purged }
            .sortedByDescending { it.deletedAt }.map { s.mediaRow(it) }
        obj("items" to call.pageOf(rows, 30), "total" to rows.size)
    }
    fun own(call: Call): Media = s.media[call.param("id")]?.takeIf { it.ownerId == call.me().id && !it.purged }
        ?: fail(404, "MEDIA_NOT_FOUND", "素材不存在或已删除")
    route("GET", "/api/client/media/{id}") { call -> s.mediaRow(own(call)) }
    route("DELETE", "/api/client/media/{id}") { call ->
        val m = own(call)
        if (m.deletedAt == null) m.deletedAt = s.now() else m.purged = true
        obj("ok" to true, "trashed" to !m.purged)
    }
    route("POST", "/api/client/media/{id}/restore") { call ->
        val m = own(call)
        m.deletedAt = null
        JsonObject(s.mediaRow(m) + ("ok" to JsonPrimitive(true)))
    }
    route("PUT", "/api/client/media/{id}/favorite") { call ->
        val m = own(call)
        m.favorite = call.bool("enabled") ?: !m.favorite
        s.mediaRow(m)
    }
    route("GET", "/api/client/storage") { call ->
        val me = call.me()
        val mine = s.media.values.filter { it.ownerId == me.id && !it.purged }
        val active = mine.filter { it.deletedAt == null }.sumOf { it.bytes.size.toLong() }
        val trashed = mine.filter { it.deletedAt != null }.sumOf { it.bytes.size.toLong() }
        obj(
            "activeBytes" to active,
            "trashedBytes" to trashed,
            "totalBytes" to active + trashed,
            "limitBytes" to STORAGE_LIMIT,
            "remainingBytes" to STORAGE_LIMIT - active - trashed,
            "overLimit" to (active + trashed > STORAGE_LIMIT),
        )
    }

    route("GET", "/api/client/catalog", Auth.OPTIONAL) { call ->
        if (call.query["kind"] == "STYLE") {
            styles.map { (key, title, prompt) -> obj("id" to key, "key" to key, "title" to title, "style" to key, "prompt" to prompt, "kind" to "STYLE", "config_json" to obj("prompt" to prompt).toString()) }
        } else if (call.query["kind"] == "TEMPLATE") {
            // Catalog templates carry the generation spec the app submits, in config_json's "spec".
            catalogTemplates.map { (key, title, spec) -> obj("id" to key, "key" to key, "title" to title, "kind" to "TEMPLATE", "config_json" to obj("description" to spec.str("prompt"), "spec" to spec).toString()) }
        } else {
            // Home banners: the newest post of each category.
            Store.categories.mapNotNull { (id, title) ->
                s.posts.values.filter { !it.deleted && it.category == id }.maxByOrNull { it.createdAt }?.let { post ->
                    obj("id" to "banner-$id", "title" to title, "kind" to "BANNER", "media_id" to post.mediaId, "post_id" to post.id, "key" to id, "config_json" to obj("postId" to post.id).toString())
                }
            }
        }
    }

    // ------------------------------------------------------------ quotes and tasks

    for ((path, video) in listOf("images" to false, "videos" to true)) {
        route("POST", "/api/client/$path/quote") { call ->
            call.me()
            val (cost, unit, count) = price(video, call.json)
            obj("cost" to cost, "unitCost" to unit, "count" to count, "batchVersion" to if (count > 1) 1 else null, "currency" to "CREDITS")
        }
        route("POST", "/api/client/$path/tasks") { call ->
            val me = call.me()
            val body = call.json
            val key = body.str("requestKey")?.takeIf { it.isNotBlank() }
            s.tasks.values.firstOrNull { it.accountId == me.id && key != null && it.request.str("requestKey") == key }?.let { return@route s.taskRow(it) }
            if (body.bool("agreed") != true) fail(400, "AGREEMENT_REQUIRED", "请先确认本次算力")
            val (cost, _, count) = price(video, body)
            if (body.long("quotedCost") != cost) fail(409, "QUOTE_CHANGED", "报价已变化，请重新核对算力")
            body.arrOrNull("references")?.forEach { ref ->
                val m = s.media[(ref as? JsonPrimitive)?.content] ?: fail(400, "REFERENCE_INVALID", "参考素材不存在")
                if (m.ownerId != me.id) fail(403, "REFERENCE_FORBIDDEN", "参考素材无权使用")
            }
            if (me.credits < cost) fail(402, "INSUFFICIENT_CREDITS", "算力不足，请先充值")
            val task = Task(s.id(), me.id, if (video) "SEEDANCE" else "SEEDREAM", body, video, count, body.str("ratio") ?: "1:1", cost, s.now())
            s.tasks[task.id] = task
            s.credit(me, -cost, if (video) "视频生成" else "图片生成")
            s.log("Task ${task.id} queued (${task.provider}, $count x ${task.ratio}, $cost credits)")
            s.taskRow(task)
        }
    }
    route("GET", "/api/client/tasks") { call ->
        val me = call.me()
        call.pageOf(s.tasks.values.filter { it.accountId == me.id && !it.deleted }.sortedByDescending { it.createdAt }.map { s.taskRow(it) })
    }
    route("GET", "/api/client/tasks/{id}") { call ->
        val task = s.tasks[call.param("id")]?.takeIf { it.accountId == call.me().id && !it.deleted } ?: fail(404, "TASK_NOT_FOUND", "任务不存在")
        s.advance(task)
        s.taskRow(task)
    }
    route("DELETE", "/api/client/tasks/{id}") { call ->
        val task = s.tasks[call.param("id")]?.takeIf { it.accountId == call.me().id && !it.deleted } ?: fail(404, "TASK_NOT_FOUND", "任务不存在")
        if (task.state in setOf("QUEUED", "RUNNING")) fail(409, "TASK_RUNNING", "任务进行中，请先取消")
        task.deleted = true
        task.results.forEach { id -> s.media[id]?.let { if (it.deletedAt == null) it.deletedAt = s.now() } }
        obj("ok" to true)
    }
    route("POST", "/api/client/{provider}/tasks/{id}/cancel") { call ->
        val me = call.me()
        val task = s.tasks[call.param("id")]?.takeIf { it.accountId == me.id && !it.deleted && it.provider.equals(call.param("provider"), true) }
            ?: fail(404, "TASK_NOT_FOUND", "任务不存在")
        if (task.state !in setOf("QUEUED", "RUNNING")) fail(409, "TASK_FINISHED", "任务已结束，无法取消")
        task.state = "CANCELLED"
        s.credit(me, task.cost, "取消生成退还")
        s.taskRow(task)
    }

    route("GET", "/api/client/templates") { call ->
        val me = call.me()
        s.templates.values.filter { it.accountId == me.id }.sortedByDescending { it.createdAt }.map { s.templateRow(it) }
    }
    route("POST", "/api/client/templates") { call ->
        val me = call.me()
        val title = call.str("title")?.trim()?.takeIf { it.isNotEmpty() } ?: call.str("templateTitle")?.trim()?.takeIf { it.isNotEmpty() }
            ?: fail(400, "TITLE_REQUIRED", "请输入模板名称")
        // Saving from a task keeps that task's generation parameters.
        val task = call.str("taskId")?.let { s.tasks[it] }?.takeIf { it.accountId == me.id && !it.deleted }
        val t = Template(s.id(), me.id, title.take(40), task?.request ?: call.json, s.now())
        s.templates[t.id] = t
        s.templateRow(t)
    }
    route("PATCH", "/api/client/templates/{id}") { call ->
        val t = s.templates[call.param("id")]?.takeIf { it.accountId == call.me().id } ?: fail(404, "TEMPLATE_NOT_FOUND", "模板不存在")
        call.str("title")?.trim()?.takeIf { it.isNotEmpty() }?.let { t.title = it.take(40) }
        call.json.objOrNull("parameters")?.let { t.body = it }
        t.version += 1
        s.templateRow(t)
    }
    route("DELETE", "/api/client/templates/{id}") { call ->
        s.templates.remove(call.param("id"))?.takeIf { it.accountId == call.me().id } ?: fail(404, "TEMPLATE_NOT_FOUND", "模板不存在")
        obj("ok" to true)
    }
    arkRoutes()
}

// ------------------------------------------------------------ reference assets (Ark)

private class ArkGroup(val id: String, val accountId: String, val name: String, val type: String, val requestId: String?, val createdAt: Long) {
    var operationState = "READY"
}

private class ArkAsset(
    val id: String,
    val accountId: String,
    val groupId: String,
    val mediaId: String,
    val name: String,
    val type: String,
    val requestId: String?,
    val createdAt: Long,
) {
    var operationState = "SUBMITTING"
}

private class ArkVerification(val id: String, val accountId: String, val requestId: String?) {
    var status = "PENDING"
    var groupId: String? = null
}

private fun arkGroupRow(g: ArkGroup, assets: Int): JsonObject = obj(
    "id" to g.id, "name" to g.name, "type" to g.type, "operationState" to g.operationState,
    "assetCount" to assets, "canDelete" to true, "created_at" to iso(g.createdAt),
)

private fun arkAssetRow(a: ArkAsset): JsonObject = obj(
    "id" to a.id, "groupId" to a.groupId, "name" to a.name, "type" to a.type, "role" to "reference",
    "status" to "Active", "operationState" to a.operationState, "enabled" to true, "scope" to "PRIVATE",
    "mediaId" to a.mediaId, "previewUrl" to "/api/client/media/${a.mediaId}", "canDelete" to true, "created_at" to iso(a.createdAt),
)

private fun BackendStandIn.arkRoutes() {
    val s = store
    val groups = linkedMapOf<String, ArkGroup>()
    val assets = linkedMapOf<String, ArkAsset>()
    val verifications = linkedMapOf<String, ArkVerification>()
    fun group(call: Call, id: String): ArkGroup = groups[id]?.takeIf { it.accountId == call.me().id && it.operationState != "DELETED" }
        ?: fail(404, "ARK_GROUP_NOT_FOUND", "素材组不存在")
    fun asset(call: Call, id: String): ArkAsset = assets[id]?.takeIf { it.accountId == call.me().id && it.operationState != "DELETED" }
        ?: fail(404, "ARK_ASSET_NOT_FOUND", "素材不存在")

    route("GET", "/api/client/ark-assets/catalog") { call ->
        val me = call.me()
        val scope = call.query["scope"] ?: "PRIVATE"
        if (scope !in setOf("PRIVATE", "PUBLIC")) fail(400, "INVALID_SCOPE", "素材范围无效")
        // Only the account's own assets exist here; nothing is published to the public scope.
        val rows = if (scope == "PUBLIC") emptyList() else assets.values
            .filter { it.accountId == me.id && it.operationState != "DELETED" && (call.query["purpose"] != "SEEDREAM" || it.type == "Image") }
            .sortedByDescending { it.createdAt }.map { arkAssetRow(it) }
        // The service switches the picker reads: assets usable in generation, adding assets, identity verification.
        obj("items" to call.pageOf(rows, 30), "total" to rows.size, "scope" to scope, "enabled" to true, "uploadEnabled" to true, "realPersonEnabled" to true)
    }
    route("GET", "/api/client/ark-assets/groups") { call ->
        val me = call.me()
        val rows = groups.values.filter { it.accountId == me.id && it.operationState != "DELETED" }.sortedByDescending { it.createdAt }
            .map { g -> arkGroupRow(g, assets.values.count { it.groupId == g.id && it.operationState != "DELETED" }) }
        obj("items" to call.pageOf(rows, 30), "total" to rows.size)
    }
    route("POST", "/api/client/ark-assets/groups") { call ->
        val me = call.me()
        val requestId = call.str("requestId")
        groups.values.firstOrNull { it.accountId == me.id && requestId != null && it.requestId == requestId }?.let { return@route arkGroupRow(it, 0) }
        val name = call.need("name", "请输入素材组名称").trim().take(40)
        val g = ArkGroup(s.id(), me.id, name, "AIGC", requestId, s.now())
        groups[g.id] = g
        arkGroupRow(g, 0)
    }
    route("POST", "/api/client/ark-assets/groups/{id}/sync") { call ->
        val g = group(call, call.param("id"))
        arkGroupRow(g, assets.values.count { it.groupId == g.id && it.operationState != "DELETED" })
    }
    route("DELETE", "/api/client/ark-assets/groups/{id}") { call ->
        val g = group(call, call.param("id"))
        g.operationState = "DELETED"
        assets.values.filter { it.groupId == g.id }.forEach { it.operationState = "DELETED" }
        obj("ok" to true, "item" to obj("id" to g.id, "operationState" to g.operationState))
    }
    route("DELETE", "/api/client/ark-assets/groups/{groupId}/items/{id}") { call ->
        val a = asset(call, call.param("id"))
        if (a.groupId != call.param("groupId")) fail(404, "ARK_ASSET_NOT_FOUND", "素材不存在")
        a.operationState = "DELETED"
        obj("ok" to true, "item" to obj("id" to a.id, "operationState" to a.operationState))
    }
    route("POST", "/api/client/ark-assets/assets") { call ->
        val me = call.me()
        val requestId = call.str("requestId")
        assets.values.firstOrNull { it.accountId == me.id && requestId != null && it.requestId == requestId }?.let { return@route arkAssetRow(it) }
        val g = group(call, call.need("groupId", "请先选择素材组"))
        if (g.operationState != "READY") fail(409, "ARK_GROUP_NOT_READY", "素材组尚不可用")
        val m = s.media[call.need("mediaId", "请先选择文件")]?.takeIf { it.ownerId == me.id && !it.purged && it.deletedAt == null }
            ?: fail(404, "MEDIA_NOT_FOUND", "素材不存在或已删除")
        if (m.state != "APPROVED") fail(409, "MEDIA_NOT_APPROVED", "素材尚未通过审核")
        val type = when {
            m.type.startsWith("video/") -> "Video"
            m.type.startsWith("audio/") -> "Audio"
            m.type.startsWith("image/") -> "Image"
            else -> fail(400, "ARK_TYPE_UNSUPPORTED", "仅支持图片、视频或音频素材")
        }
        val a = ArkAsset(s.id(), me.id, g.id, m.id, call.str("name")?.trim()?.takeIf { it.isNotEmpty() }?.take(40) ?: "素材${assets.size + 1}", type, requestId, s.now())
        // The stand-in's processing finishes at once: the asset is ready when it is created.
        a.operationState = "READY"
        assets[a.id] = a
        arkAssetRow(a)
    }
    route("POST", "/api/client/ark-assets/assets/{id}/sync") { call ->
        val a = asset(call, call.param("id"))
        if (a.operationState == "SUBMITTING") a.operationState = "READY"
        arkAssetRow(a)
    }
    route("POST", "/api/client/ark-assets/verification") { call ->
        val me = call.me()
        val requestId = call.str("requestId")
        val v = verifications.values.firstOrNull { it.accountId == me.id && requestId != null && it.requestId == requestId }
            ?: ArkVerification(s.id(), me.id, requestId).also { verifications[it.id] = it }
        val host = call.header("Host").orEmpty()
        obj("id" to v.id, "status" to v.status, "h5Url" to "https://$host/ark-verification/${v.id}")
    }
    route("POST", "/api/client/ark-assets/verification/{id}/complete") { call ->
        val me = call.me()
        val v = verifications[call.param("id")]?.takeIf { it.accountId == me.id } ?: fail(404, "VERIFICATION_NOT_FOUND", "授权记录不存在")
        // The stand-in's identity check passes once the app asks for its result.
        if (v.status == "PENDING") {
            val g = ArkGroup(s.id(), me.id, "本人素材", "HUMAN", null, s.now())
            groups[g.id] = g
            v.groupId = g.id
            v.status = "VERIFIED"
        }
        obj("id" to v.id, "status" to v.status, "groupId" to v.groupId, "message" to if (v.status == "VERIFIED") "本人授权已通过" else "")
    }
}

private val styles = listOf(
    Triple("comic", "日系漫画", "clean line art, cel shading, manga style"),
    Triple("watercolor", "水彩", "soft watercolor, paper texture"),
    Triple("ink", "水墨", "chinese ink wash painting"),
    Triple("pixel", "像素", "pixel art, 16-bit"),
)

private val catalogTemplates = listOf(
    Triple("7d0c3f8e-0000-4000-8000-000000000001", "回眸一笑", obj("mode" to "IMAGE_VIDEO", "provider" to "SEEDANCE", "model" to "seedance-1-0-pro", "prompt" to "人物回眸微笑，发丝随风飘动", "ratio" to "9:16", "quality" to "720P", "duration" to 5, "count" to 1)),
    Triple("7d0c3f8e-0000-4000-8000-000000000002", "赛博城市", obj("mode" to "TEXT_IMAGE", "provider" to "SEEDREAM", "model" to "seedream-4-0", "prompt" to "霓虹灯下的赛博朋克城市夜景", "ratio" to "9:16", "quality" to "1k标清", "count" to 1)),
)

internal fun Store.templateRow(t: Template): JsonObject = obj(
    "id" to t.id,
    "title" to t.title,
    "templateTitle" to t.title,
    "mode" to t.body.str("mode"),
    "prompt" to t.body.str("prompt"),
    "provider" to t.body.str("provider"),
    "parameters_json" to t.body.toString(),
    "version" to t.version,
    "created_at" to iso(t.createdAt),
)

/** Moves task one step per poll: QUEUED -> RUNNING -> SUCCEEDED with placeholder outputs. */
internal fun Store.advance(task: Task) {
    task.polls += 1
    when (task.state) {
        "QUEUED" -> task.state = "RUNNING"
        "RUNNING" -> if (task.polls >= 2) {
            repeat(task.count) { index ->
                val colour = Placeholder.colour(task.id.hashCode() + index)
                val m = if (task.video) {
                    val (w, h) = Placeholder.size(task.ratio.takeIf { it != "adaptive" } ?: "16:9", 256)
                    Media(id(), task.accountId, "RESULT", "video/mp4", Placeholder.mp4(task.ratio, (task.request.long("duration") ?: 5L).toInt(), colour), w, h, now(), task.id)
                } else {
                    val (w, h) = Placeholder.size(task.ratio, 512)
                    Media(id(), task.accountId, "RESULT", "image/png", Placeholder.png(w, h, colour), w, h, now(), task.id)
                }
                m.state = "APPROVED"
                media[m.id] = m
                task.results += m.id
            }
            task.state = "SUCCEEDED"
            log("Task ${task.id} succeeded with ${task.results.size} output(s)")
            notify(task.accountId, "TASK", "生成完成", "你的${if (task.video) "视频" else "图片"}已生成完成", null, null)
        }
    }
}

internal fun Store.taskRow(task: Task): JsonObject = obj(
    "id" to task.id,
    "provider" to task.provider,
    "model" to (task.request.str("model") ?: if (task.video) "seedance-1-0-pro" else "seedream-4-0"),
    "mode" to task.request.str("mode"),
    "prompt" to task.request.str("prompt"),
    "state" to task.state,
    "status" to task.state,
    "cost" to task.cost,
    "count" to task.count,
    "ratio" to task.ratio,
    "parameters_json" to task.request.toString(),
    "errorMessage" to task.error,
    // What DELETE /api/client/tasks/{id} accepts: a task no longer queued or running.
    "can_dismiss" to (task.state !in setOf("QUEUED", "RUNNING")),
    "created_at" to iso(task.createdAt),
    "outputs" to task.results.mapIndexed { index, id ->
        val m = media.getValue(id)
        obj("media_id" to id, "output_index" to index, "mime_type" to m.type, "width" to m.width, "height" to m.height, "moderation" to moderation(m))
    },
)
