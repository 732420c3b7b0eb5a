/*
 * Nickname and bio length rules, counted in code points so an emoji counts as one.
 */
package com.altanex.comic.model

object ProfileTextRules {
    const val NICKNAME_LIMIT = 20
    const val BIO_LIMIT = 15

    fun length(value: String): Int = value.codePointCount(0, value.length)

    // Text already over the limit may still be shortened.
    fun acceptsEdit(current: String, next: String, limit: Int): Boolean =
        length(next) <= limit || (length(current) > limit && length(next) < length(current))

    /**
     * Both values are trimmed first. An over-limit value passes only if it equals the trimmed
     * original. For example, an unchanged 25-code-point nickname can still be saved.
     */
    fun canSave(
        nickname: String,
        bio: String,
        originalNickname: String,
        originalBio: String,
    ): Boolean {
        val safeNickname = nickname.trim()
        val safeBio = bio.trim()
        if (safeNickname.isBlank()) return false
        if (length(safeNickname) > NICKNAME_LIMIT && safeNickname != originalNickname.trim()) return false
        if (length(safeBio) > BIO_LIMIT && safeBio != originalBio.trim()) return false
        return true
    }
}
