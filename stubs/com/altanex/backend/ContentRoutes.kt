/*
 * Stand-in for the app's backend (AltaNex's server, which can't be had here): community endpoints.
 * Post categories and feeds, publishing (one post per request key), likes and favourites,
 * comments, follows and blocks, creator profiles, the works they liked (where they made them
 * public) and public share links, and notifications made
 * from what happens (likes, comments, follows, finished tasks, credit changes).
 */
package com.altanex.backend

import com.altanex.backend.BackendStandIn.Auth
import kotlinx.serialization.json.JsonObject

internal fun Store.postRow(p: Post, viewer: Account?): JsonObject {
    val m = media[p.mediaId]
    val author = accounts[p.authorId]
    return obj(
        "id" to p.id,
        "post_id" to p.id,
        "title" to p.title,
        "description" to p.description,
        "category" to p.category,
        "media_id" to p.mediaId,
        "mime_type" to m?.type,
        "video" to (m?.video == true),
        "width" to m?.width,
        "height" to m?.height,
        "user_id" to p.authorId,
        "nickname" to author?.nickname,
        "avatar_url" to mediaUrl(author?.avatar),
        "author" to author(p.authorId, viewer),
        "likes" to reactions.count { it.second == p.id && it.third == "LIKE" },
        "favorites" to reactions.count { it.second == p.id && it.third == "FAVORITE" },
        "comments" to comments.values.count { it.postId == p.id && !it.deleted },
        "liked" to (viewer != null && Triple(viewer.id, p.id, "LIKE") in reactions),
        "favorite" to (viewer != null && Triple(viewer.id, p.id, "FAVORITE") in reactions),
        "mine" to (viewer?.id == p.authorId),
        "post_available" to !p.deleted,
        "created_at" to iso(p.createdAt),
        "creation" to p.creation,
        "media_source" to if (p.creation != null) "GENERATED" else "UPLOAD",
        "generated" to (p.creation != null),
        "allow_remix" to (author?.privacy?.get("allow_derivative")?.toString() != "false" && author?.privacy?.get("allowRemix")?.toString() != "false"),
    )
}

private fun Store.commentRow(c: Comment, viewer: Account?): JsonObject = obj(
    "id" to c.id,
    "post_id" to c.postId,
    "parent_id" to c.parentId,
    "text" to c.text,
    "body" to c.text,
    "user_id" to c.authorId,
    "author" to author(c.authorId, viewer),
    "nickname" to accounts[c.authorId]?.nickname,
    "avatar_url" to mediaUrl(accounts[c.authorId]?.avatar),
    "likes" to c.likes.size,
    "liked" to (viewer != null && viewer.id in c.likes),
    "canDelete" to (viewer != null && (viewer.id == c.authorId || posts[c.postId]?.authorId == viewer.id)),
    "created_at" to iso(c.createdAt),
)

private fun Store.notificationRow(n: Notification): JsonObject = obj(
    "id" to n.id,
    "kind" to n.kind,
    "type" to n.kind,
    "title" to n.title,
    "body" to n.body,
    "read" to n.read,
    "actor_profile_id" to n.actorId,
    "actorName" to n.actorId?.let { accounts[it]?.nickname },
    "author" to n.actorId?.let { author(it, null) },
    "post_id" to n.postId,
    "media_id" to n.postId?.let { posts[it]?.mediaId },
    "created_at" to java.time.Instant.ofEpochMilli(n.createdAt).toString(),
    "received_at" to n.createdAt,
    // The fields the inbox screens read: category, read time, actor and post availability.
    "category" to n.kind,
    "read_at" to if (n.read) java.time.Instant.ofEpochMilli(n.createdAt).toString() else null,
    "actor_id" to n.actorId,
    "actor_name" to n.actorId?.let { accounts[it]?.nickname },
    "avatar_url" to mediaUrl(n.actorId?.let { accounts[it]?.avatar }),
    "post_available" to (n.postId?.let { posts[it]?.deleted == false } ?: false),
)

/** Posts viewer may see: not deleted, author active and not blocking or blocked by viewer. */
private fun Store.visiblePosts(viewer: Account?): List<Post> = posts.values
    .filter { !it.deleted && accounts[it.authorId]?.active == true }
    .filter { viewer == null || (!blocks(viewer.id, it.authorId) && !blocks(it.authorId, viewer.id)) }
    // A private profile's works are listed to their author only.
    .filter { viewer?.id == it.authorId || accounts[it.authorId]?.privacy?.get("publicProfile")?.toString() != "false" }
    .sortedByDescending { it.createdAt }

internal fun BackendStandIn.contentRoutes() {
    val s = store

    route("GET", "/api/client/post-categories", Auth.OPTIONAL) { Store.categories.map { (id, title) -> obj("id" to id, "title" to title) } }
    route("GET", "/api/client/posts", Auth.OPTIONAL) { call ->
        val category = call.query["category"].orEmpty()
        val type = call.query["type"] ?: "ALL"
        val query = call.query["q"].orEmpty()
        val rows = s.visiblePosts(call.account)
            .filter { category.isBlank() || it.category == category }
            .filter { type == "ALL" || (type == "VIDEO") == (s.media[it.mediaId]?.video == true) }
            .filter { p -> query.isBlank() || query in p.title || query in p.description || query in s.accounts[p.authorId]?.nickname.orEmpty() || Store.categories.any { it.first == p.category && query in it.second } }
            .map { s.postRow(it, call.account) }
        call.pageOf(rows, 20)
    }
    route("GET", "/api/client/posts/mine") { call ->
        val me = call.me()
        call.pageOf(s.posts.values.filter { it.authorId == me.id && !it.deleted }.sortedByDescending { it.createdAt }.map { s.postRow(it, me) })
    }
    route("GET", "/api/client/posts/likes/list") { call ->
        val me = call.me()
        val liked = s.reactions.filter { it.first == me.id && it.third == "LIKE" }.map { it.second }.toSet()
        call.pageOf(s.visiblePosts(me).filter { it.id in liked }.map { s.postRow(it, me) })
    }
    route("GET", "/api/client/posts/favorites") { call ->
        val me = call.me()
        val saved = s.reactions.filter { it.first == me.id && it.third == "FAVORITE" }.map { it.second }.toSet()
        call.pageOf(s.visiblePosts(me).filter { it.id in saved }.map { s.postRow(it, me) })
    }
    fun post(call: Call): Post = s.posts[call.param("id")]?.takeIf { !it.deleted } ?: fail(404, "POST_NOT_FOUND", "作品不存在或已删除")
    route("GET", "/api/client/posts/{id}", Auth.OPTIONAL) { call -> s.postRow(post(call), call.account) }
    route("POST", "/api/client/posts") { call ->
        val me = call.me()
        val key = call.need("requestKey")
        s.posts.values.firstOrNull { it.authorId == me.id && it.requestKey == key }?.let { return@route s.postRow(it, me) }
        val m = s.media[call.need("mediaId")]?.takeIf { it.ownerId == me.id && it.deletedAt == null && !it.purged }
            ?: fail(404, "MEDIA_NOT_FOUND", "素材不存在或已删除")
        if (m.state != "APPROVED") fail(409, "MEDIA_NOT_APPROVED", "素材尚未通过审核")
        val title = call.str("title")?.trim().orEmpty()
        if (title.length > 40) fail(400, "TITLE_TOO_LONG", "标题最多 40 字")
        val p = Post(s.id(), me.id, m.id, title.ifEmpty { "未命名作品" }, call.str("description").orEmpty().take(500), call.str("category") ?: Store.categories.first().first, s.now(), key)
        p.creation = m.taskId?.let { s.tasks[it]?.request }
        s.posts[p.id] = p
        s.relations.filter { it.second == me.id && it.third == "FOLLOW" }.forEach {
            s.notify(it.first, "FOLLOW_UPDATE", "关注的创作者有更新", "${me.nickname} 发布了《${p.title}》", me.id, p.id)
        }
        s.postRow(p, me)
    }
    route("DELETE", "/api/client/posts/{id}") { call ->
        val p = post(call)
        if (p.authorId != call.me().id) fail(403, "FORBIDDEN", "只能删除自己的作品")
        p.deleted = true
        obj("ok" to true)
    }
    route("PUT", "/api/client/posts/{id}/reactions/{kind}") { call ->
        val me = call.me()
        val p = post(call)
        val kind = call.param("kind").takeIf { it in setOf("LIKE", "FAVORITE") } ?: fail(400, "INVALID_REACTION", "不支持的操作")
        val key = Triple(me.id, p.id, kind)
        val enabled = call.bool("enabled") ?: (key !in s.reactions)
        if (enabled && s.reactions.add(key) && kind == "LIKE") {
            s.notify(p.authorId, "LIKE", "收到点赞", "${me.nickname} 赞了你的作品《${p.title}》", me.id, p.id)
        }
        if (!enabled) s.reactions.remove(key)
        s.postRow(p, me)
    }

    route("GET", "/api/client/posts/{id}/comments", Auth.OPTIONAL) { call ->
        val p = post(call)
        call.pageOf(s.comments.values.filter { it.postId == p.id && !it.deleted }.sortedBy { it.createdAt }.map { s.commentRow(it, call.account) })
    }
    route("POST", "/api/client/posts/{id}/comments") { call ->
        val me = call.me()
        val p = post(call)
        if (s.blocks(p.authorId, me.id)) fail(403, "BLOCKED", "对方已限制互动")
        val text = (call.str("text") ?: call.str("body") ?: call.str("content"))?.trim().orEmpty()
        if (text.isEmpty() || text.length > 500) fail(400, "INVALID_COMMENT", "评论需为 1 到 500 字")
        val parent = (call.str("parentId") ?: call.str("replyTo"))?.let { id -> s.comments[id]?.takeIf { it.postId == p.id && !it.deleted } ?: fail(404, "COMMENT_NOT_FOUND", "回复的评论不存在") }
        val c = Comment(s.id(), p.id, me.id, text, parent?.id, s.now())
        s.comments[c.id] = c
        s.notify(p.authorId, "COMMENT", "收到评论", "${me.nickname} 评论了《${p.title}》：$text", me.id, p.id)
        parent?.let { s.notify(it.authorId, "COMMENT", "收到回复", "${me.nickname} 回复了你：$text", me.id, p.id) }
        s.commentRow(c, me)
    }
    fun comment(call: Call): Comment = s.comments[call.param("id")]?.takeIf { !it.deleted } ?: fail(404, "COMMENT_NOT_FOUND", "评论不存在或已删除")
    route("DELETE", "/api/client/comments/{id}") { call ->
        val me = call.me()
        val c = comment(call)
        if (c.authorId != me.id && s.posts[c.postId]?.authorId != me.id) fail(403, "FORBIDDEN", "没有权限删除该评论")
        c.deleted = true
        obj("ok" to true)
    }
    route("PUT", "/api/client/comments/{id}/like") { call ->
        val me = call.me()
        val c = comment(call)
        val enabled = call.bool("enabled") ?: (me.id !in c.likes)
        if (enabled && c.likes.add(me.id)) s.notify(c.authorId, "LIKE", "收到点赞", "${me.nickname} 赞了你的评论", me.id, c.postId)
        if (!enabled) c.likes.remove(me.id)
        s.commentRow(c, me)
    }

    // ------------------------------------------------------------ relations and creators

    route("PUT", "/api/client/relations/{id}/{kind}") { call ->
        val me = call.me()
        val target = s.account(call.param("id"))
        if (target.id == me.id) fail(400, "SELF_RELATION", "不能对自己执行此操作")
        val kind = call.param("kind").takeIf { it in setOf("FOLLOW", "BLOCK") } ?: fail(400, "INVALID_RELATION", "不支持的关系")
        val key = Triple(me.id, target.id, kind)
        val enabled = call.bool("enabled") ?: (key !in s.relations)
        if (enabled) {
            if (kind == "FOLLOW" && s.blocks(target.id, me.id)) fail(403, "BLOCKED", "对方已限制互动")
            if (s.relations.add(key) && kind == "FOLLOW") s.notify(target.id, "FOLLOW", "新的关注", "${me.nickname} 关注了你", me.id, null)
            if (kind == "BLOCK") s.relations.remove(Triple(me.id, target.id, "FOLLOW"))
        } else {
            s.relations.remove(key)
        }
        obj("id" to target.id, "following" to s.follows(me.id, target.id), "blocked" to s.blocks(me.id, target.id), "targetVersion" to target.version.toString())
    }
    route("GET", "/api/client/relations/details") { call ->
        val me = call.me()
        // One list; each row's "kind" (FOLLOW, FAN, BLOCK) names the tab it belongs to.
        fun rows(kind: String, incoming: Boolean, tab: String) = s.relations.filter { it.third == kind && (if (incoming) it.second else it.first) == me.id }
            .map { if (incoming) it.first else it.second }.filter { s.accounts[it]?.active == true }
            .map { val a = s.author(it, me); a + obj("kind" to tab, "actorName" to a["nickname"], "targetVersion" to s.accounts.getValue(it).version.toString()) }
        rows("FOLLOW", false, "FOLLOW") + rows("FOLLOW", true, "FAN") + rows("BLOCK", false, "BLOCK")
    }
    route("GET", "/api/client/follows/creators") { call ->
        val me = call.me()
        val creators = s.relations.filter { it.first == me.id && it.third == "FOLLOW" && s.accounts[it.second]?.active == true }.map { s.author(it.second, me) }
        obj("data" to obj("creators" to creators))
    }
    route("GET", "/api/client/follows/updates") { call ->
        val me = call.me()
        val followed = s.relations.filter { it.first == me.id && it.third == "FOLLOW" }.map { it.second }.toSet()
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 30
        obj("data" to obj("items" to s.visiblePosts(me).filter { it.authorId in followed }.take(limit).map { s.postRow(it, me) }))
    }
    route("GET", "/api/client/creators/{id}", Auth.OPTIONAL) { call ->
        val a = s.account(call.param("id"))
        s.author(a.id, call.account) + obj(
            "followers" to s.relations.count { it.second == a.id && it.third == "FOLLOW" },
            "following" to s.relations.count { it.first == a.id && it.third == "FOLLOW" },
            "likes" to s.likesReceived(a.id),
            "background_url" to s.mediaUrl(a.background),
            "works" to s.visiblePosts(call.account).count { it.authorId == a.id },
            "public_profile" to (a.privacy["publicProfile"]?.toString() != "false"),
        )
    }
    route("GET", "/api/client/creators/{id}/posts", Auth.OPTIONAL) { call ->
        val id = s.account(call.param("id")).id
        call.pageOf(s.visiblePosts(call.account).filter { it.authorId == id }.map { s.postRow(it, call.account) })
    }
    // The works a creator liked: listed to others only while the creator's public homepage link shares them.
    route("GET", "/api/client/creators/{id}/likes", Auth.OPTIONAL) { call ->
        val a = s.account(call.param("id"))
        val public = s.shares.values.lastOrNull { it.accountId == a.id && it.kind == "PROFILE" && !it.revoked }?.options?.bool("publicLikes") == true
        val liked = s.reactions.filter { it.first == a.id && it.third == "LIKE" }.map { it.second }.toSet()
        val shown = public || call.account?.id == a.id
        obj("publicLikes" to public, "items" to if (shown) s.visiblePosts(call.account).filter { it.id in liked }.map { s.postRow(it, call.account) } else emptyList())
    }
    route("GET", "/api/client/users/search") { call ->
        val q = call.query["q"].orEmpty().trim()
        s.accounts.values.filter { it.active && q.isNotEmpty() && (q in it.nickname || q == (it.userNo + 10_000).toString()) }.map { s.author(it.id, call.account) }
    }
    fun ownCreator(call: Call): Account = call.me().also { if (it.id != call.param("id")) fail(403, "FORBIDDEN", "只能管理自己的主页分享") }
    route("GET", "/api/client/creators/{id}/sharing") { call ->
        val me = ownCreator(call)
        val share = s.shares.values.lastOrNull { it.accountId == me.id && it.kind == "PROFILE" && !it.revoked }
        obj(
            "allowProfileReshare" to (share?.options?.bool("allowProfileReshare") ?: false),
            "publicLikes" to (share?.options?.bool("publicLikes") ?: false),
            "scope" to if (share != null) "PUBLIC" else "PRIVATE",
            "token" to share?.token,
            "stats" to obj(
                "works" to s.posts.values.count { it.authorId == me.id && !it.deleted }, "likes" to s.likesReceived(me.id), "scope" to if (share != null) "PUBLIC" else "PRIVATE",
                "followers" to s.relations.count { it.second == me.id && it.third == "FOLLOW" }, "following" to s.relations.count { it.first == me.id && it.third == "FOLLOW" },
            ),
        )
    }
    route("POST", "/api/client/creators/{id}/shares") { call ->
        val me = ownCreator(call)
        s.shares.values.filter { it.accountId == me.id && it.kind == "PROFILE" }.forEach { it.revoked = true }
        val share = Share("public-" + java.util.UUID.randomUUID(), me.id, "PROFILE", me.id, obj("allowProfileReshare" to (call.bool("allowProfileReshare") == true), "publicLikes" to (call.bool("publicLikes") == true)), s.now())
        s.shares[share.token] = share
        obj("token" to share.token, "reference" to share.token, "path" to "/api/client/work-links/${share.token}")
    }
    route("DELETE", "/api/client/creators/{id}/shares") { call ->
        val me = ownCreator(call)
        s.shares.values.filter { it.accountId == me.id && it.kind == "PROFILE" }.forEach { it.revoked = true }
        obj("ok" to true)
    }
    route("POST", "/api/client/shares") { call ->
        val me = call.me()
        val p = s.posts[call.str("postId") ?: call.str("workId").orEmpty()]?.takeIf { !it.deleted && it.authorId == me.id }
            ?: fail(404, "POST_NOT_FOUND", "作品不存在或已删除")
        val share = Share(java.util.UUID.randomUUID().toString().replace("-", ""), me.id, "WORK", p.id, obj("allowRemix" to (call.bool("allowRemix") == true)), s.now())
        s.shares[share.token] = share
        obj("token" to share.token, "reference" to share.token, "path" to "/api/client/work-links/${share.token}")
    }
    route("GET", "/api/client/shares") { call ->
        val me = call.me()
        s.shares.values.filter { it.accountId == me.id && !it.revoked }.map { obj("token" to it.token, "reference" to it.token, "kind" to it.kind, "target" to it.target, "created_at" to iso(it.createdAt)) }
    }
    route("DELETE", "/api/client/shares/{token}") { call ->
        val share = s.shares[call.param("token")]?.takeIf { it.accountId == call.me().id } ?: fail(404, "SHARE_NOT_FOUND", "分享链接不存在")
        share.revoked = true
        obj("ok" to true)
    }
    route("GET", "/api/client/work-links/{reference}", Auth.OPTIONAL) { call ->
        val share = s.shares[call.param("reference")]?.takeIf { !it.revoked } ?: fail(404, "SHARE_NOT_FOUND", "分享链接已失效")
        if (share.kind == "WORK") {
            val p = s.posts[share.target]?.takeIf { !it.deleted } ?: fail(410, "WORK_GONE", "作品已删除")
            obj("kind" to "WORK", "found" to true, "work" to s.postRow(p, call.account), "workId" to p.id, "postId" to p.id, "creator" to s.author(p.authorId, call.account))
        } else {
            obj("kind" to "PROFILE", "found" to true, "creator" to s.author(share.target, call.account), "publicProfile" to true, "publicLikes" to (share.options.bool("publicLikes") == true))
        }
    }

    // ------------------------------------------------------------ notifications

    fun mine(call: Call) = s.notifications.values.filter { it.accountId == call.me().id }.sortedByDescending { it.createdAt }
    route("GET", "/api/client/notifications/unread-count") { call -> obj("unreadCount" to mine(call).count { !it.read }) }
    route("GET", "/api/client/notifications") { call ->
        val kind = call.query["kind"]
        call.pageOf(mine(call).filter { kind == null || it.kind == kind }.map { s.notificationRow(it) })
    }
    route("GET", "/api/client/notifications/likes") { call -> call.pageOf(mine(call).filter { it.kind == "LIKE" }.map { s.notificationRow(it) }, 30) }
    route("POST", "/api/client/notifications/read") { call ->
        val ids = call.json.arrOrNull("ids")?.mapNotNull { (it as? kotlinx.serialization.json.JsonPrimitive)?.content }?.toSet()
        val single = call.str("id")
        mine(call).filter { (ids == null && single == null) || (ids != null && it.id in ids) || it.id == single }.forEach { it.read = true }
        obj("unreadCount" to mine(call).count { !it.read })
    }
    for (path in listOf("/api/client/notifications/{id}", "/api/client/notifications/likes/{id}")) {
        route("DELETE", path) { call ->
            val n = s.notifications[call.param("id")]?.takeIf { it.accountId == call.me().id } ?: fail(404, "NOTIFICATION_NOT_FOUND", "消息不存在")
            s.notifications.remove(n.id)
            obj("ok" to true)
        }
    }
}

