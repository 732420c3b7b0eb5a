/*
 * Checks the profile text rules: saving needs a non-blank nickname, and the length limits apply
 * only to text that differs from its saved value.
 */
package com.altanex.comic.model

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileTextRulesTest {
    @Test
    fun saveNeedsANicknameAndKeepsTheLimitsForChangedText() {
        assertTrue(ProfileTextRules.canSave(" Kai ", "hi", "Ray", ""))
        assertFalse(ProfileTextRules.canSave("   ", "hi", "Ray", ""))
        assertFalse(ProfileTextRules.canSave("a".repeat(21), "", "Ray", ""))
        assertFalse(ProfileTextRules.canSave("Kai", "b".repeat(16), "Kai", ""))
    }

    @Test
    fun unchangedOverLimitTextMayStillBeSavedAndEmojiCountOnce() {
        val long = "a".repeat(25)
        // A trailing space is trimmed, so the 25-character nickname equals its saved value and may
        // be saved over the limit.
        assertTrue(ProfileTextRules.canSave("$long ", "", long, ""))
        // Twenty emoji, which take 40 UTF-16 units, still fit the 20 limit.
        assertTrue(ProfileTextRules.canSave("😀".repeat(20), "", "", ""))
        // Shortening over-limit text is accepted, but growing past the limit is not.
        assertTrue(ProfileTextRules.acceptsEdit("a".repeat(25), "a".repeat(24), 20))
        assertFalse(ProfileTextRules.acceptsEdit("abc", "a".repeat(21), 20))
    }
}
