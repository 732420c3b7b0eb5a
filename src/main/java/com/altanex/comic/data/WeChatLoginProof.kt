/*
 * Pairs an attempt with its ticket and binding flag; toString reveals none of them.
 */
package com.altanex.comic.data

class WeChatLoginProof internal constructor(
    internal val attempt: WeChatLoginAttempt,
    internal val ticket: String,
    val needsPhoneBinding: Boolean,
) {
    override fun toString(): String = "WeChatLoginProof(redacted)"
}
