/*
 * Tracks one outstanding WeChat share in private SharedPreferences so the SDK's later callback can
 * be matched to it. begin writes a transaction id, scope and start time, abandon drops that
 * record, and complete consumes it, maps errCode to an Outcome and reports the result through
 * ShareFeedback. Every write uses commit, so it finishes before the call returns.
 */
package com.altanex.comic.integrations

import android.content.Context
import com.altanex.comic.ui.components.ShareFeedback
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import java.util.UUID

object WeChatShareBridge {
    private const val STORE = "wechat_share_pending_v1"
    private const val TTL = 15 * 60_000L

    @Synchronized
    fun begin(context: Context): String {
        val transaction = "share-${UUID.randomUUID()}"
        // Overwrites any earlier record, so only the latest share can be completed; a failed
        // commit throws.
        check(
            context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .edit()
                .putString("transaction", transaction)
                .putString("scope", ShareFeedback.scopeKey(context))
                .putLong("createdAt", System.currentTimeMillis())
                .commit()
        ) { "无法保存分享状态，请重试" }
        return transaction
    }

    @Synchronized
    fun abandon(context: Context, transaction: String) {
        val preferences = context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        // Clears only when the id still matches, so abandoning an old share leaves a newer one in
        // place.
        if (preferences.getString("transaction", null) == transaction) {
            preferences.edit().clear().commit()
        }
    }

    @Synchronized
    fun complete(context: Context, response: BaseResp): Outcome? {
        if (response !is SendMessageToWX.Resp) return null
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        val transaction = preferences.getString("transaction", null) ?: return null
        if (response.transaction != transaction) return null

        // A missing createdAt reads as 0, so elapsed becomes the full wall-clock time, far past
        // TTL (900000 ms).
        val elapsed = System.currentTimeMillis() - preferences.getLong("createdAt", 0L)
        val shareScope = preferences.getString("scope", null)
        val scopeMatches = shareScope == ShareFeedback.scopeKey(context)
        // Cleared before the age and scope checks, so a matching response consumes the record even
        // when it is then ignored.
        if (!preferences.edit().clear().commit()) return null
        if (elapsed !in 0..TTL || !scopeMatches) return null

        val outcome = when (response.errCode) {
            BaseResp.ErrCode.ERR_OK -> Outcome.SUCCESS
            BaseResp.ErrCode.ERR_USER_CANCEL -> Outcome.CANCELLED
            else -> Outcome.FAILED
        }
        checkNotNull(shareScope)
        ShareFeedback.wechatCompleted(
            scope = shareScope,
            success = outcome == Outcome.SUCCESS,
            message = outcome.message
        )
        return outcome
    }

    enum class Outcome(val message: String) {
        SUCCESS("分享成功"),
        CANCELLED("已取消分享"),
        FAILED("分享失败，请稍后重试"),
    }
}
