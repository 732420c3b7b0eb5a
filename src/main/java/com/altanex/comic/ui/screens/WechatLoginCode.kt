/*
 * Gets a login code from the native WeChat provider for one attempt.
 */
package com.altanex.comic.ui.screens

import android.app.Activity

import com.altanex.comic.data.WeChatLoginAttempt
import com.altanex.comic.integrations.NativeProviders

internal suspend fun wechatLoginCode(
    activity: Activity,
    attempt: WeChatLoginAttempt,
): String {
    // Only the attempt's appId and state are passed.
    return NativeProviders.wechatLogin(activity, attempt.appId, attempt.state)
}
