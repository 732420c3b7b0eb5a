/*
 * Stand-in for the app's backend (AltaNex's server, which can't be had here): platform and sign-in
 * endpoints. Health, capabilities, the home display event stream and policies; CSRF tokens; the
 * slide-puzzle captcha; SMS codes (printed to the log), phone, demo, carrier one-click and WeChat
 * logins; device-session credentials (register, recover, revoke); logout; the account's profile,
 * welcome grant, phone change, deactivation and deletion.
 */
package com.altanex.backend

import com.altanex.backend.BackendStandIn.Auth
import java.util.Base64
import kotlinx.serialization.json.JsonObject

private const val SMS_TTL_MS = 5 * 60_000L
private const val SMS_COOLDOWN_MS = 60_000L
private const val CAPTCHA_TTL_MS = 2 * 60_000L
private const val PROOF_TTL_MS = 5 * 60_000L
private const val WELCOME_CREDITS = 100L
private val phonePattern = Regex("1[3-9][0-9]{9}")

/** The capabilities the app reads: logins, payments and the generation models. */
internal fun Store.capabilities(): JsonObject = obj(
    "oneClick" to true,
    "oneClickDirect" to true,
    "wechatLogin" to true,
    "wechatAppId" to "wx0standin0altanex",
    "sms" to true,
    "smsLoginEnabled" to true,
    "smsCaptchaRequired" to true,
    "wechatPay" to true,
    "alipay" to true,
    "seedream" to true,
    "seedance" to true,
    "seedreamPublicImageReferences" to true,
    "seedreamArkImageReferences" to false,
    "privateVideoPreview" to true,
    "privateVideoReferences" to true,
    "homeHotPlaysVisible" to homeHotPlaysVisible,
    "homeDisplayVersion" to homeDisplayVersion,
    "generation" to obj(
        "imageModels" to listOf(imageModel, imageModelLite),
        "videoModels" to if (videoModelsOffered) listOf(videoModel, videoModelAssets) else emptyList(),
    ),
)

internal val imageModel = obj(
    "provider" to "SEEDREAM",
    "id" to "seedream-4-0",
    "name" to "Seedream 4.0",
    "qualities" to listOf("1k标清", "2k高清"),
    "ratios" to listOf("1:1", "16:9", "9:16", "4:3", "3:2", "2:3", "3:4", "21:9"),
    "modes" to listOf("TEXT_IMAGE", "IMAGE_IMAGE", "STYLE_REDRAW"),
    "minCount" to 1,
    "maxCount" to 1,
    "batchContractVersion" to 1,
    "batchMode" to "SERVER_SINGLE_IMAGE_JOBS",
    "batchMaxCount" to 4,
    "baseCreditsPerImage" to 10,
    "maxImageReferences" to 4,
    "defaultModel" to true,
)

/** A second, cheaper-named image model, so the model picker has a choice to make. */
internal val imageModelLite = JsonObject(imageModel + obj("id" to "seedream-3-0", "name" to "Seedream 3.0", "defaultModel" to false))

internal val videoModel = obj(
    "provider" to "SEEDANCE",
    "id" to "seedance-1-0-pro",
    "name" to "Seedance 1.0 Pro",
    "qualities" to listOf("480P", "720P"),
    "textVideoQualities" to listOf("480P", "720P", "1080P"),
    "referenceVideoQualities" to listOf("480P", "720P"),
    "ratios" to listOf("9:16", "16:9", "1:1", "4:3", "3:4", "21:9", "adaptive"),
    "imageVideoRatios" to listOf("9:16", "16:9", "1:1"),
    "frameVideoRatios" to listOf("9:16", "16:9", "1:1"),
    "imageVideoMaxLocalImages" to 1,
    "minDuration" to 5,
    "maxDuration" to 15,
    "modes" to listOf("TEXT_VIDEO", "IMAGE_VIDEO", "FRAME_VIDEO"),
    "maxCount" to 1,
    "batchContractVersion" to 1,
    "batchMode" to "SERVER_SINGLE_VIDEO_JOBS",
    "batchMaxCount" to 2,
    "batchRequiresMembership" to true,
    "quality720Multiplier" to "1.5",
    "baseCreditsPerSecond" to 5,
    "supportsAudio" to true,
    "firstFrameAdaptive" to true,
    "supportsAssetReferences" to false,
    "maxImageReferences" to 4,
    "maxVideoReferences" to 0,
    "maxAudioReferences" to 0,
    "defaultModel" to true,
)

/** A second video model that takes its references from the reference-asset (Ark) library. */
internal val videoModelAssets = JsonObject(
    videoModel + obj("id" to "seedance-2-0", "name" to "Seedance 2.0", "supportsAssetReferences" to true, "maxVideoReferences" to 1, "maxAudioReferences" to 1, "defaultModel" to false),
)

private val policies = listOf(
    "user-agreement" to "用户协议",
    "privacy" to "隐私政策",
    "membership" to "会员规则",
    "auto-renew" to "自动续费协议",
    "credits" to "算力规则",
)

private fun checkPhone(phone: String?): String =
    phone?.trim()?.takeIf(phonePattern::matches) ?: fail(400, "INVALID_PHONE", "请输入正确的手机号")

/** Makes and logs a new SMS code for phone; returns the challenge id. */
internal fun Store.sendSms(phone: String): String {
    val now = now()
    val last = sms.values.filter { it.phone == phone }.maxByOrNull { it.sentAt }
    if (last != null && now - last.sentAt < SMS_COOLDOWN_MS) {
        val wait = (SMS_COOLDOWN_MS - (now - last.sentAt) + 999) / 1000
        fail(429, "SMS_COOLDOWN", "验证码发送过于频繁，请${wait}秒后重试")
    }
    val code = SmsCode(id(), phone, digits(6), now, now + SMS_TTL_MS)
    sms[code.challenge] = code
    log("SMS code for $phone: ${code.code}")
    return code.challenge
}

/**
 * Checks code for phone: against challenge when one is given, else against the newest code sent
 * to phone. A checked code cannot be used again.
 */
internal fun Store.checkSms(phone: String, challenge: String?, code: String?) {
    val entry = (if (challenge.isNullOrBlank()) sms.values.filter { it.phone == phone }.maxByOrNull { it.sentAt } else sms[challenge])
        ?.takeIf { it.phone == phone && !it.used }
        ?: fail(400, "SMS_CHALLENGE_INVALID", "验证码已失效，请重新获取")
    if (now() > entry.expiresAt) fail(400, "SMS_CODE_EXPIRED", "验证码已过期，请重新获取")
    if (entry.attempts >= 5) fail(400, "SMS_TOO_MANY_ATTEMPTS", "验证码错误次数过多，请重新获取")
    if (entry.code != code?.trim()) {
        entry.attempts += 1
        fail(400, "SMS_CODE_INVALID", "验证码错误，请重新输入")
    }
    entry.used = true
}

/** Signs call in as account (a new session cookie) and answers the login response. */
private fun Store.signIn(call: Call, account: Account, created: Boolean): JsonObject {
    openSession(call, account)
    log("Login ${account.id} (${account.phone ?: "no phone"})${if (created) " [new account]" else ""}")
    return obj("id" to account.id, "deviceSessionSupported" to true, "newAccount" to created, "nickname" to account.nickname)
}

/** The active account for phone, or a new one with its welcome grant. */
private fun Store.accountForPhone(phone: String): Pair<Account, Boolean> {
    accounts.values.firstOrNull { it.active && it.phone == phone }?.let { return it to false }
    val account = createAccount(phone)
    account.welcomeGrant = WelcomeGrant(id(), WELCOME_CREDITS)
    credit(account, WELCOME_CREDITS, "新用户欢迎礼")
    return account to true
}

private fun Store.credentialFrom(call: Call): DeviceCredential? {
    val id = call.header("X-Device-Credential") ?: return null
    val secret = call.header("X-Device-Secret") ?: return null
    return credentials[id]?.takeIf { !it.revoked && it.secretHash == hash(secret) }
}

/** Checks a reauthentication proof from `/api/client/me/reauth` for account (single use). */
private fun Store.checkReauth(account: Account, proof: String?) {
    if (proof.isNullOrBlank() || phoneChangeTokens.remove("reauth:$proof") != account.id) {
        fail(403, "REAUTH_REQUIRED", "身份验证已失效，请重新验证")
    }
}

internal fun BackendStandIn.authRoutes() {
    val s = store

    route("GET", "/api/health", Auth.PUBLIC) {
        obj("status" to "UP", "ok" to true, "virtualAiEnabled" to false, "time" to s.now(), "standIn" to true)
    }
    route("GET", "/api/integrations/capabilities", Auth.PUBLIC) { s.capabilities() }
    route("GET", "/api/integrations/home-display-events", Auth.PUBLIC, locked = false) {
        Reply.Streamed("text/event-stream; charset=utf-8") { out ->
            var sent = -1L
            val end = System.currentTimeMillis() + 30_000L
            while (System.currentTimeMillis() < end) {
                val (visible, version) = synchronized(s) { s.homeHotPlaysVisible to s.homeDisplayVersion }
                if (version != sent) {
                    out.write("event: home-display\ndata: {\"homeHotPlaysVisible\":$visible,\"version\":$version}\n\n".toByteArray())
                    out.flush()
                    sent = version
                }
                Thread.sleep(250)
            }
        }
    }
    route("GET", "/api/policies", Auth.PUBLIC) {
        policies.map { (id, title) ->
            obj(
                "id" to id,
                "title" to title,
                "version" to "1.0",
                "updatedAt" to s.now(),
                "body" to "《$title》\n\n本文为 AltaNex 测试服务提供的$title 文本，仅用于开发与测试环境。" +
                    "正式版本以线上发布为准。如有疑问，请通过“帮助与反馈”联系我们。",
            )
        }
    }

    // ------------------------------------------------------------ CSRF and captcha

    route("GET", "/api/auth/csrf", Auth.PUBLIC) { call ->
        val binding = call.cookie(BackendStandIn.CSRF_COOKIE)?.takeIf { it in s.csrf } ?: s.token().also {
            call.setCookie(BackendStandIn.CSRF_COOKIE, it)
        }
        val token = s.token()
        s.csrf[binding] = token
        obj("headerName" to "X-CSRF-Token", "token" to token)
    }
    route("POST", "/api/auth/captcha/start", Auth.PUBLIC) { call ->
        val phone = checkPhone(call.str("phone"))
        if (call.bool("agreed") != true) fail(400, "AGREEMENT_REQUIRED", "请先阅读并同意用户协议和隐私政策")
        val width = 300
        val height = 160
        val piece = 50
        val x = piece + 10 + s.randomInt(width - 2 * piece - 20)
        val y = 10 + s.randomInt(height - piece - 20)
        val captcha = Captcha(s.id(), phone, x, s.now())
        s.captchas[captcha.id] = captcha
        val (image, cut) = Placeholder.puzzle(width, height, piece, x, y)
        val b64 = Base64.getEncoder()
        obj(
            "challengeId" to captcha.id,
            "width" to width,
            "height" to height,
            "pieceWidth" to piece,
            "pieceY" to y,
            "image" to b64.encodeToString(image),
            "piece" to b64.encodeToString(cut),
            "expiresIn" to CAPTCHA_TTL_MS / 1000,
        )
    }
    route("POST", "/api/auth/captcha/verify", Auth.PUBLIC) { call ->
        val phone = checkPhone(call.str("phone"))
        val captcha = s.captchas[call.str("challengeId").orEmpty()]?.takeIf { it.phone == phone && !it.used }
            ?: fail(400, "CAPTCHA_INVALID", "验证已失效，请刷新重试")
        captcha.used = true
        if (s.now() - captcha.issuedAt > CAPTCHA_TTL_MS) fail(400, "CAPTCHA_EXPIRED", "验证已过期，请刷新重试")
        val position = call.long("position") ?: fail(400, "CAPTCHA_FAILED", "验证失败，请刷新重试")
        if (kotlin.math.abs(position - captcha.x) > 6) fail(400, "CAPTCHA_FAILED", "拼图未对齐，请刷新重试")
        val proof = CaptchaProof(s.token(), phone, s.now() + PROOF_TTL_MS)
        s.proofs[proof.token] = proof
        obj("captchaProof" to proof.token, "expiresIn" to PROOF_TTL_MS / 1000)
    }

    // ------------------------------------------------------------ SMS and logins

    route("POST", "/api/auth/sms/send", Auth.OPTIONAL) { call ->
        val phone = checkPhone(call.str("phone"))
        // A signed-in account asking for a code to its own phone needs no puzzle.
        val own = call.account?.phone == phone
        if (!own) {
            val proof = s.proofs[call.str("captchaProof").orEmpty()]
            if (proof == null || proof.used || proof.phone != phone || s.now() > proof.expiresAt) {
                fail(400, "CAPTCHA_REQUIRED", "请先完成安全验证")
            }
            proof.used = true
        }
        val challenge = s.sendSms(phone)
        obj("challenge" to challenge, "expiresIn" to SMS_TTL_MS / 1000, "resendAfter" to SMS_COOLDOWN_MS / 1000)
    }
    route("POST", "/api/auth/login", Auth.OPTIONAL) { call ->
        val phone = checkPhone(call.str("phone"))
        s.checkSms(phone, call.need("challenge", "请先获取验证码"), call.str("code"))
        val (account, created) = s.accountForPhone(phone)
        s.signIn(call, account, created)
    }
    route("POST", "/api/auth/demo-login", Auth.OPTIONAL) { fail(403, "DEMO_DISABLED", "演示登录未开放") }
    route("GET", "/api/auth/one-click/config", Auth.PUBLIC) { call ->
        obj(
            "mode" to (call.query["mode"] ?: "page"),
            "sdkSecretInfo" to "carrier-stand-in-secret",
            "agreementUrl" to "$url/api/policies#carrier",
            "privacyUrl" to "$url/api/policies#privacy",
        )
    }
    route("POST", "/api/auth/one-click/login", Auth.OPTIONAL) { call ->
        val token = call.str("token").orEmpty()
        val phone = token.removePrefix("carrier-token:").takeIf { token.startsWith("carrier-token:") && phonePattern.matches(it) }
            ?: fail(400, "ONE_CLICK_INVALID", "一键登录失败，请使用短信登录")
        val (account, created) = s.accountForPhone(phone)
        s.signIn(call, account, created)
    }

    // WeChat: start a flow, exchange the WeChat code ("wechat-code:<openId>") for a ticket, then
    // complete it, binding a phone when the WeChat account has none.
    route("POST", "/api/auth/wechat/start", Auth.OPTIONAL) {
        val flow = WeChatFlow(s.id(), s.token(), s.now())
        s.wechatFlows[flow.flowId] = flow
        obj("flowId" to flow.flowId, "state" to flow.state, "appId" to "wx0standin0altanex")
    }
    fun flow(call: Call, needTicket: Boolean): WeChatFlow {
        val flow = s.wechatFlows[call.str("flowId").orEmpty()]
            ?.takeIf { s.now() - it.createdAt < 10 * 60_000L }
            ?: fail(400, "WECHAT_FLOW_INVALID", "微信登录已失效，请重新发起")
        if (needTicket && (flow.ticket == null || flow.ticket != call.str("ticket"))) fail(400, "WECHAT_FLOW_INVALID", "微信登录已失效，请重新发起")
        return flow
    }
    fun wechatAccount(openId: String?) = s.accounts.values.firstOrNull { it.active && it.wechat == openId }
    route("POST", "/api/auth/wechat/exchange", Auth.OPTIONAL) { call ->
        val flow = flow(call, needTicket = false)
        if (flow.state != call.str("state")) fail(400, "WECHAT_STATE_MISMATCH", "微信授权已失效，请重试")
        val code = call.str("code").orEmpty()
        val openId = code.removePrefix("wechat-code:").takeIf { code.startsWith("wechat-code:") && it.isNotBlank() }
            ?: fail(400, "WECHAT_CODE_INVALID", "微信未返回有效授权，请重试")
        flow.openId = openId
        flow.ticket = s.token()
        val needsPhone = wechatAccount(openId)?.phone == null
        obj("ticket" to flow.ticket, "needsPhoneBinding" to needsPhone, "flowId" to flow.flowId)
    }
    route("POST", "/api/auth/wechat/phone-code", Auth.OPTIONAL) { call ->
        flow(call, needTicket = true)
        obj("challenge" to s.sendSms(checkPhone(call.str("phone"))))
    }
    route("POST", "/api/auth/wechat/complete", Auth.OPTIONAL) { call ->
        val flow = flow(call, needTicket = true)
        if (flow.state != call.str("state")) fail(400, "WECHAT_STATE_MISMATCH", "微信授权已失效，请重试")
        val openId = checkNotNull(flow.openId)
        val existing = wechatAccount(openId)
        val result = if (existing?.phone != null) {
            s.signIn(call, existing, false)
        } else {
            val phoneText = call.str("phone").orEmpty()
            if (phoneText.isBlank()) fail(400, "PHONE_BINDING_REQUIRED", "该微信未绑定手机号，请先绑定手机号")
            val phone = checkPhone(phoneText)
            s.checkSms(phone, call.str("challenge"), call.str("code"))
            val (account, created) = s.accountForPhone(phone)
            if (account.wechat != null && account.wechat != openId) fail(409, "WECHAT_ALREADY_BOUND", "该手机号已绑定其他微信")
            account.wechat = openId
            s.signIn(call, account, created)
        }
        s.wechatFlows.remove(flow.flowId)
        result
    }

    // ------------------------------------------------------------ device sessions, logout

    route("POST", "/api/auth/device-session/register") { call ->
        val me = call.me()
        if (call.str("account") != me.id) fail(403, "ACCOUNT_MISMATCH", "设备登录信息与当前账号不符")
        val id = call.str("credentialId")?.takeIf { it.matches(Regex("[0-9a-fA-F-]{36}")) } ?: fail(400, "INVALID_CREDENTIAL", "设备凭据无效")
        val secret = call.str("secret")?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{43}")) } ?: fail(400, "INVALID_CREDENTIAL", "设备凭据无效")
        s.credentials[id]?.let { if (it.accountId != me.id) fail(409, "CREDENTIAL_CONFLICT", "设备凭据冲突") }
        s.credentials[id] = DeviceCredential(id, me.id, s.hash(secret), call.str("deviceName").orEmpty())
        obj("credentialId" to id)
    }
    route("POST", "/api/auth/device-session/recover", Auth.PUBLIC, csrf = false) { call ->
        val credential = s.credentialFrom(call) ?: fail(401, "DEVICE_CREDENTIAL_INVALID", "登录已过期，请重新登录")
        val account = s.accounts[credential.accountId]?.takeIf { it.active } ?: fail(401, "ACCOUNT_INACTIVE", "账号已停用")
        s.openSession(call, account)
        obj("id" to account.id)
    }
    route("POST", "/api/auth/device-session/revoke", Auth.PUBLIC, csrf = false) { call ->
        val credential = s.credentialFrom(call) ?: fail(401, "DEVICE_CREDENTIAL_INVALID", "设备凭据无效")
        credential.revoked = true
        obj("revoked" to true)
    }
    route("POST", "/api/auth/logout") { call ->
        s.sessions.remove(call.cookie(BackendStandIn.SESSION_COOKIE))
        call.clearCookie(BackendStandIn.SESSION_COOKIE)
        obj("ok" to true)
    }

    // ------------------------------------------------------------ the account

    route("GET", "/api/client/me") { call -> s.profile(call.me()) }
    route("GET", "/api/client/welcome-grant") { call ->
        val grant = call.me().welcomeGrant
        if (grant == null || grant.shown) {
            obj("eligible" to false, "amount" to 0)
        } else {
            grant.shown = true
            obj("eligible" to true, "amount" to grant.amount, "grantId" to grant.id)
        }
    }
    route("PUT", "/api/client/me/profile") { call ->
        val me = call.me()
        if (call.long("version")?.toInt() != me.version) fail(409, "PROFILE_VERSION_CONFLICT", "资料已在其他设备修改，请刷新后重试")
        val nickname = call.str("nickname")?.trim() ?: me.nickname
        if (nickname.isEmpty() || nickname.length > 20) fail(400, "INVALID_NICKNAME", "昵称需为 1 到 20 个字")
        val bio = call.str("bio") ?: me.bio
        if (bio.length > 200) fail(400, "INVALID_BIO", "简介最多 200 字")
        me.nickname = nickname
        me.bio = bio
        call.json.objOrNull("privacy")?.let { me.privacy = it }
        me.version += 1
        s.profile(me)
    }
    // Changes single privacy keys (such as allow_derivative) without a profile version.
    route("PUT", "/api/client/profile-privacy") { call ->
        val me = call.me()
        me.privacy = JsonObject(me.privacy + call.json)
        s.profile(me)
    }
    route("PUT", "/api/client/me/profile/images") { call ->
        val me = call.me()
        if (call.long("version")?.toInt() != me.version) fail(409, "PROFILE_VERSION_CONFLICT", "资料已在其他设备修改，请刷新后重试")
        fun image(id: String): String {
            val m = s.media[id]?.takeIf { it.ownerId == me.id && it.deletedAt == null && !it.video }
                ?: fail(404, "MEDIA_NOT_FOUND", "图片不存在或已删除")
            if (m.state != "APPROVED") fail(409, "MEDIA_NOT_APPROVED", "图片尚未通过审核")
            return id
        }
        call.str("avatarId")?.let { me.avatar = image(it) }
        call.str("backgroundId")?.let { me.background = image(it) }
        me.version += 1
        s.profile(me)
    }
    route("POST", "/api/client/me/reauth") { call ->
        val me = call.me()
        s.checkSms(me.phone ?: fail(400, "NO_PHONE", "账号未绑定手机号"), call.str("challengeId") ?: call.str("challenge"), call.str("code"))
        val proof = s.token()
        s.phoneChangeTokens["reauth:$proof"] = me.id
        obj("proof" to proof)
    }
    fun changePhone(me: Account, phone: String) {
        if (s.accounts.values.any { it.active && it.phone == phone && it.id != me.id }) fail(409, "PHONE_IN_USE", "该手机号已被其他账号使用")
        me.phone = phone
        me.version += 1
    }
    route("POST", "/api/client/me/phone") { call ->
        val me = call.me()
        s.checkReauth(me, call.str("proof"))
        val phone = checkPhone(call.str("phone"))
        s.checkSms(phone, call.str("challengeId"), call.str("code"))
        changePhone(me, phone)
        s.endSessions(me.id)
        call.clearCookie(BackendStandIn.SESSION_COOKIE)
        obj("ok" to true)
    }
    route("POST", "/api/client/me/phone/rebind") { call ->
        val me = call.me()
        if (call.str("oldPhone")?.trim() != me.phone) fail(400, "OLD_PHONE_MISMATCH", "原手机号不正确")
        val phone = checkPhone(call.str("phone"))
        s.checkSms(phone, null, call.str("code"))
        changePhone(me, phone)
        s.profile(me)
    }
    route("POST", "/api/client/me/phone-change/verify") { call ->
        val me = call.me()
        s.checkSms(me.phone ?: fail(400, "NO_PHONE", "账号未绑定手机号"), call.need("challenge"), call.str("code"))
        val token = s.token()
        s.phoneChangeTokens["change:$token"] = me.id
        obj("token" to token)
    }
    route("POST", "/api/client/me/phone-change/bind") { call ->
        val me = call.me()
        val token = call.str("token").orEmpty()
        if (s.phoneChangeTokens["change:$token"] != me.id) fail(403, "PHONE_CHANGE_TOKEN_INVALID", "验证已失效，请重新验证原手机号")
        val phone = checkPhone(call.str("phone"))
        s.checkSms(phone, call.need("challenge"), call.str("code"))
        changePhone(me, phone)
        s.phoneChangeTokens.remove("change:$token")
        s.profile(me)
    }
    route("POST", "/api/client/me/password") { call ->
        val me = call.me()
        val token = call.str("token").orEmpty()
        if (s.phoneChangeTokens["change:$token"] != me.id && s.phoneChangeTokens["reauth:$token"] != me.id) {
            fail(403, "REAUTH_REQUIRED", "身份验证已失效，请重新验证")
        }
        val password = call.str("password").orEmpty()
        if (password.length !in 8..64) fail(400, "INVALID_PASSWORD", "密码需为 8 到 64 位")
        me.password = s.hash(password)
        s.profile(me)
    }
    route("POST", "/api/client/me/deactivate") { call ->
        val me = call.me()
        call.str("proof")?.let { s.checkReauth(me, it) }
        if (call.str("confirmation") != null && call.str("confirmation") != "确认停用账号") fail(400, "CONFIRMATION_REQUIRED", "请输入确认语")
        me.active = false
        me.phone = null
        s.endSessions(me.id)
        call.clearCookie(BackendStandIn.SESSION_COOKIE)
        s.log("Account ${me.id} deactivated")
        obj("ok" to true)
    }
    route("POST", "/api/client/me/delete") { call ->
        val me = call.me()
        val phone = checkPhone(call.str("phone"))
        if (phone != me.phone) fail(400, "PHONE_MISMATCH", "手机号与账号不符")
        s.checkSms(phone, call.str("challenge"), call.str("code"))
        me.active = false
        me.phone = null
        s.posts.values.filter { it.authorId == me.id }.forEach { it.deleted = true }
        s.endSessions(me.id)
        call.clearCookie(BackendStandIn.SESSION_COOKIE)
        s.log("Account ${me.id} deleted")
        obj("ok" to true)
    }
}
