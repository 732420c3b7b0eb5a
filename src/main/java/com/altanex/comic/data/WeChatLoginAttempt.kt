/*
 * Carries a login attempt's identifiers; toString is fixed so printing it reveals none of them.
 */
package com.altanex.comic.data

class WeChatLoginAttempt internal constructor(
    internal val flowId: String,
    internal val state: String,
    val appId: String,
    internal val origin: String,
    internal val epoch: Long,
) {
    override fun toString(): String = "WeChatLoginAttempt(redacted)"
}
