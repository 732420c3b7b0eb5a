/*
 * Pure checks for the auth bridge: state comparison, errCode messages (null for ERR_OK) and
 * request freshness.
 */
package com.altanex.comic.integrations

import com.tencent.mm.opensdk.modelbase.BaseResp
import java.security.MessageDigest

object WeChatAuthState {
    private const val TIMEOUT_MS = 600_000L

    fun matches(expected: String, received: String?): Boolean {
        // A null state never matches; MessageDigest.isEqual compares the bytes in time independent
        // of where they first differ.
        return received != null &&
            MessageDigest.isEqual(expected.toByteArray(), received.toByteArray())
    }

    fun error(code: Int): String? = when (code) {
        BaseResp.ErrCode.ERR_OK -> null
        BaseResp.ErrCode.ERR_USER_CANCEL -> "已取消微信登录"
        BaseResp.ErrCode.ERR_AUTH_DENIED -> "未同意微信授权"
        BaseResp.ErrCode.ERR_BAN -> "微信应用签名未通过验证，请使用短信登录"
        else -> "微信授权未完成，请重试或使用短信登录"
    }

    fun current(
        expectedScope: String,
        currentScope: String,
        startedAt: Long,
        now: Long,
    ): Boolean = expectedScope == currentScope && now - startedAt in 0..TIMEOUT_MS
}
