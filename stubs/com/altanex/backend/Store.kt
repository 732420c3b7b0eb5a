/*
 * Stand-in for the app's backend (AltaNex's server, which can't be had here): the in-memory state
 * every endpoint reads and changes (accounts, sessions, device credentials, SMS codes, media,
 * posts, reactions, relations, notifications, tasks, orders, tickets, shares), the clock, and the
 * seed content made at start. All access runs under the Store's monitor.
 */
package com.altanex.backend

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonObject

class Account(
    val id: String,
    val userNo: Long,
    var phone: String?,
    var nickname: String,
    val createdAt: Long,
) {
    var bio = ""
    var avatar: String? = null
    var background: String? = null
    var credits = 0L
    var tier = "NONE"
    var membershipExpiresAt: Long? = null
    var privacy: JsonObject = obj("showLikes" to true, "showFollowing" to true, "showFollowers" to true)
    var version = 1
    var wechat: String? = null
    var password: String? = null
    var active = true
    var welcomeGrant: WelcomeGrant? = null
}

class WelcomeGrant(val id: String, val amount: Long, var shown: Boolean = false)
class Session(val id: String, val accountId: String, val createdAt: Long)
class DeviceCredential(val id: String, val accountId: String, val secretHash: String, val deviceName: String, var revoked: Boolean = false)
class SmsCode(val challenge: String, val phone: String, val code: String, val sentAt: Long, val expiresAt: Long) {
    var attempts = 0
    var used = false
}
class Captcha(val id: String, val phone: String, val x: Int, val issuedAt: Long) { var used = false }
class CaptchaProof(val token: String, val phone: String, val expiresAt: Long) { var used = false }
class WeChatFlow(val flowId: String, val state: String, val createdAt: Long) {
    var openId: String? = null
    var ticket: String? = null
}

class Media(
    val id: String,
    val ownerId: String,
    val purpose: String,
    val type: String,
    val bytes: ByteArray,
    val width: Int,
    val height: Int,
    val createdAt: Long,
    val taskId: String? = null,
) {
    val video get() = type.startsWith("video/")
    var state = "PENDING"
    var deletedAt: Long? = null
    var purged = false
    var favorite = false
}

class Post(
    val id: String,
    val authorId: String,
    val mediaId: String,
    var title: String,
    var description: String,
    val category: String,
    val createdAt: Long,
    val requestKey: String? = null,
) {
    var deleted = false
    /** The generation request the work was made from (its task's request), or null for an upload. */
    var creation: JsonObject? = null
}

class Comment(val id: String, val postId: String, val authorId: String, val text: String, val parentId: String?, val createdAt: Long) {
    val likes = mutableSetOf<String>()
    var deleted = false
}

class Notification(
    val id: String,
    val accountId: String,
    val kind: String,
    val title: String,
    val body: String,
    val actorId: String?,
    val postId: String?,
    val createdAt: Long,
) { var read = false }

class CreditEntry(val id: String, val accountId: String, val amount: Long, val balance: Long, val reason: String, val createdAt: Long)

class Task(
    val id: String,
    val accountId: String,
    val provider: String,
    val request: JsonObject,
    val video: Boolean,
    val count: Int,
    val ratio: String,
    val cost: Long,
    val createdAt: Long,
) {
    var state = "QUEUED"
    var polls = 0
    val results = mutableListOf<String>()
    var error: String? = null
    var deleted = false
}

class Template(val id: String, val accountId: String, var title: String, var body: JsonObject, val createdAt: Long) { var version = 1 }

class Order(val id: String, val accountId: String, val planId: String, val amountFen: Long, val channel: String, val requestKey: String, val createdAt: Long) {
    /** PENDING until paid (test code only) or closed. */
    var status = "PENDING"
    var paidAt: Long? = null
    var version = 1L
}

class Subscription(val id: String, val accountId: String, val planId: String, val amountFen: Long, val channel: String, val requestKey: String, val createdAt: Long) {
    /** WAITING_INITIAL_PAYMENT until cancelled: no signing is ever completed here. */
    var status = "WAITING_INITIAL_PAYMENT"
    val initialPaymentId = UUID.randomUUID().toString().replace("-", "")
    var signState = "READY"
}

class Ticket(val id: String, val kind: String, val accountId: String, val fields: JsonObject, val createdAt: Long) {
    var status = "OPEN"
    var reply: String? = null
}

class Share(val token: String, val accountId: String, val kind: String, val target: String, val options: JsonObject, val createdAt: Long) {
    var revoked = false
}

class Store(private val server: BackendStandIn) {
    var clockOffset = 0L
    fun now(): Long = System.currentTimeMillis() + clockOffset

    private val random = SecureRandom()
    private var userNo = 1L

    val accounts = linkedMapOf<String, Account>()
    val sessions = mutableMapOf<String, Session>()
    val credentials = mutableMapOf<String, DeviceCredential>()
    val csrf = mutableMapOf<String, String>()
    val sms = linkedMapOf<String, SmsCode>()
    val captchas = mutableMapOf<String, Captcha>()
    val proofs = mutableMapOf<String, CaptchaProof>()
    val wechatFlows = mutableMapOf<String, WeChatFlow>()
    val phoneChangeTokens = mutableMapOf<String, String>()
    val media = linkedMapOf<String, Media>()
    val posts = linkedMapOf<String, Post>()
    val comments = linkedMapOf<String, Comment>()

    /** (accountId, postId, kind) for LIKE and FAVORITE. */
    val reactions = linkedSetOf<Triple<String, String, String>>()

    /** (from, to, kind) for FOLLOW and BLOCK. */
    val relations = linkedSetOf<Triple<String, String, String>>()
    val notifications = linkedMapOf<String, Notification>()
    val ledger = mutableListOf<CreditEntry>()
    val tasks = linkedMapOf<String, Task>()
    val templates = linkedMapOf<String, Template>()
    val orders = linkedMapOf<String, Order>()
    val subscriptions = linkedMapOf<String, Subscription>()
    val tickets = linkedMapOf<String, Ticket>()
    val shares = linkedMapOf<String, Share>()
    val dailyClaims = mutableSetOf<Pair<String, String>>()

    /** The home display setting pushed over the event stream. */
    var homeHotPlaysVisible = true

    /** Whether the capabilities offer the video model (an empty video model list otherwise). */
    var videoModelsOffered = true
    var homeDisplayVersion = 1L

    fun id(): String = UUID.randomUUID().toString()

    /** A random URL-safe token of 32 bytes (43 characters). */
    fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    fun digits(n: Int): String = (1..n).joinToString("") { random.nextInt(10).toString() }

    fun randomInt(bound: Int) = random.nextInt(bound)

    fun log(line: String) = server.log(line)

    // ---------------------------------------------------------------- accounts and sessions

    fun createAccount(phone: String?, nickname: String? = null): Account {
        val number = userNo++
        // Account ids are numeric text (10001, 10002...), the form the app's profile checks accept.
        val account = Account((10_000 + number).toString(), number, phone, nickname ?: "用户${10_000 + number}", now())
        accounts[account.id] = account
        return account
    }

    fun sessionAccount(sessionId: String?): Account? {
        val session = sessions[sessionId ?: return null] ?: return null
        return accounts[session.accountId]?.takeIf { it.active }
    }

    /** Starts a session for account and sets its cookie on call. */
    internal fun openSession(call: Call, account: Account) {
        call.cookie(BackendStandIn.SESSION_COOKIE)?.let(sessions::remove)
        val session = Session(token(), account.id, now())
        sessions[session.id] = session
        call.setCookie(BackendStandIn.SESSION_COOKIE, session.id)
    }

    fun endSessions(accountId: String) {
        sessions.values.removeIf { it.accountId == accountId }
        credentials.values.filter { it.accountId == accountId }.forEach { it.revoked = true }
    }

    fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    internal fun checkCsrf(call: Call) {
        val binding = call.cookie(BackendStandIn.CSRF_COOKIE)
        val token = call.header("X-CSRF-Token")
        if (binding == null || token == null || csrf[binding] != token) {
            fail(403, "CSRF_INVALID", "安全校验已过期，请重试")
        }
    }

    fun account(id: String): Account = accounts[id]?.takeIf { it.active } ?: fail(404, "NOT_FOUND", "用户不存在或已注销")

    fun mediaUrl(id: String?): String = id?.let { "/api/client/media/$it" }.orEmpty()

    fun likesReceived(accountId: String): Int =
        reactions.count { (_, postId, kind) -> kind == "LIKE" && posts[postId]?.let { it.authorId == accountId && !it.deleted } == true }

    fun follows(from: String, to: String) = Triple(from, to, "FOLLOW") in relations
    fun blocks(from: String, to: String) = Triple(from, to, "BLOCK") in relations

    /** The profile object `/api/client/me` answers. */
    fun profile(a: Account): JsonObject = obj(
        "id" to a.id.toLong(),
        "user_no" to a.userNo,
        "nickname" to a.nickname,
        "bio" to a.bio,
        "avatar_url" to mediaUrl(a.avatar),
        "background_url" to mediaUrl(a.background),
        "tier" to a.tier,
        "membership" to a.tier,
        "phone_verified" to (a.phone != null),
        "membership_expires_at" to a.membershipExpiresAt?.let { java.time.Instant.ofEpochMilli(it).toString() }.orEmpty(),
        "phone" to a.phone.orEmpty(),
        "wechatBound" to (a.wechat != null),
        "passwordSet" to (a.password != null),
        "likes" to likesReceived(a.id),
        "following" to relations.count { it.first == a.id && it.third == "FOLLOW" && accounts[it.second]?.active == true },
        "followers" to relations.count { it.second == a.id && it.third == "FOLLOW" && accounts[it.first]?.active == true },
        "credits" to a.credits,
        "privacy_json" to a.privacy.toString(),
        // The profile editor reads its privacy switches from this object.
        "privacy_defaults" to a.privacy,
        "version" to a.version,
        // The profile editor takes the version for its saves only from a profile that names a reading mode.
        "comic_reading_mode" to "paged",
        "created_at" to iso(a.createdAt),
    )

    /** The short author object lists carry. */
    fun author(id: String, viewer: Account?): JsonObject {
        val a = accounts[id]
        return obj(
            "id" to id,
            "nickname" to (a?.takeIf { it.active }?.nickname ?: "已注销用户"),
            "avatar_url" to mediaUrl(a?.avatar),
            "bio" to a?.bio.orEmpty(),
            "user_no" to a?.userNo,
            "followed" to (viewer != null && follows(viewer.id, id)),
            "blocked" to (viewer != null && blocks(viewer.id, id)),
        )
    }

    // ---------------------------------------------------------------- credits and notifications

    /** Changes account's credits by amount with a ledger entry and a notification. */
    fun credit(account: Account, amount: Long, reason: String) {
        account.credits += amount
        ledger += CreditEntry(id(), account.id, amount, account.credits, reason, now())
        notify(account.id, "CREDITS", "算力变动", "$reason：${if (amount >= 0) "+" else ""}$amount", null, null)
    }

    fun notify(accountId: String, kind: String, title: String, body: String, actorId: String?, postId: String?) {
        if (actorId == accountId) return
        if (actorId != null && blocks(accountId, actorId)) return
        val n = Notification(id(), accountId, kind, title, body, actorId, postId, now())
        notifications[n.id] = n
    }

    // ---------------------------------------------------------------- payments (test hook only)

    fun markOrderPaid(orderId: String) {
        val order = orders[orderId] ?: error("no order $orderId")
        if (order.status == "PAID") return
        order.status = "PAID"
        order.paidAt = now()
        order.version += 1
        val account = accounts.getValue(order.accountId)
        val plan = plans.first { it.id == order.planId }
        if (plan.credits > 0) credit(account, plan.credits, "购买${plan.title}")
        if (plan.tier != "FREE") {
            account.tier = plan.tier
            val from = maxOf(now(), account.membershipExpiresAt ?: 0L)
            account.membershipExpiresAt = from + plan.durationDays * 86_400_000L
        }
    }

    // ---------------------------------------------------------------- seed content

    /** Makes a few accounts with posts (placeholder images) so feeds have content. */
    fun seed() {
        val colours = listOf(0xE85D75, 0x4F8EF7, 0x35B8A6, 0xF2A541, 0x8E6CEF, 0x5BC0EB)
        val authors = listOf("青柠漫画社" to "每天一格，慢慢画完一个故事。", "星河绘师" to "科幻与城市夜景。", "墨团子" to "水墨风小剧场。")
            .map { (name, bio) -> createAccount(null, name).also { it.bio = bio } }
        val titles = listOf("雨后的街角", "猫咪宇航员", "山间小屋", "霓虹夜市", "海边灯塔", "竹林茶会")
        val ratios = listOf(3 to 4, 1 to 1, 9 to 16, 4 to 3, 3 to 4, 1 to 1)
        titles.forEachIndexed { i, title ->
            val author = authors[i % authors.size]
            val (w, h) = ratios[i]
            val png = Placeholder.png(w * 160, h * 160, colours[i])
            val m = Media(id(), author.id, "PUBLISH", "image/png", png, w * 160, h * 160, now() - (i + 1) * 3_600_000L)
            m.state = "APPROVED"
            media[m.id] = m
            val post = Post(id(), author.id, m.id, title, "$title · ${author.nickname} 的作品", categories[i % categories.size].first, m.createdAt)
            posts[post.id] = post
        }
        val first = posts.values.first()
        first.creation = obj("mode" to "TEXT_IMAGE", "prompt" to "雨后的街角，霓虹倒影，赛璐璐风格", "model" to "seedream", "quality" to "高清", "ratio" to "3:4", "count" to 1)
        reactions += Triple(authors[1].id, first.id, "LIKE")
        relations += Triple(authors[1].id, authors[0].id, "FOLLOW")
        val c = Comment(id(), first.id, authors[2].id, "色彩好舒服！", null, now() - 1_800_000L)
        comments[c.id] = c
    }

    companion object {
        /** Home post categories: id to title. */
        val categories = listOf("comic" to "漫画", "illustration" to "插画", "ink" to "水墨", "scifi" to "科幻")
    }

    /**
     * A plan: credit packs have tier FREE and no period; membership plans a tier and 30 or 365
     * days. autoRenew plans are sold only through a subscription contract.
     */
    class Plan(val id: String, val kind: String, val title: String, val priceFen: Long, val credits: Long, val tier: String, val months: Int, val autoRenew: Boolean = false) {
        val durationDays get() = when (months) { 0 -> 0; 12 -> 365; else -> 30 * months }
    }

    /** Membership and credit plans the payments endpoints offer. */
    val plans = listOf(
        Plan("credits-100", "CREDITS", "100 算力", 1_000, 100, "FREE", 0),
        Plan("credits-600", "CREDITS", "600 算力", 5_000, 600, "FREE", 0),
        Plan("gold-month", "MEMBERSHIP", "一个月", 5_200, 600, "GOLD", 1),
        Plan("gold-year", "MEMBERSHIP", "12个月", 49_800, 7_200, "GOLD", 12),
        Plan("gold-auto", "MEMBERSHIP", "每月(连续包月)", 4_200, 600, "GOLD", 1, autoRenew = true),
        Plan("platinum-month", "MEMBERSHIP", "一个月", 17_800, 2_700, "PLATINUM", 1),
    )
}
