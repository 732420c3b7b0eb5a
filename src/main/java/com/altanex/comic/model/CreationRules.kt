/*
 * Holds the generation limits: how long prompts may be, how cloud prompt length is counted once
 * style and camera text are joined in, how many references each mode allows, and whether credits
 * cover a cost.
 */
package com.altanex.comic.model

object CreationRules {
    const val PROMPT_LIMIT = 5000
    const val CLOUD_IMAGE_PROMPT_LIMIT = 2000
    const val CLOUD_VIDEO_PROMPT_LIMIT = 2000
    const val IMAGE_BYTE_LIMIT = 10 * 1024 * 1024

    /**
     * Counts the trimmed prompt, plus the trimmed style and 4 when the style has non-whitespace
     * text; for example, prompt " cat " with style " ink " gives 3 + 3 + 4 = 10.
     */
    fun cloudImagePromptLength(prompt: String, style: String): Int {
        val trimmedStyle = style.trim { it <= ' ' }
        return prompt.trim { it <= ' ' }.length +
            if (trimmedStyle.all { Character.isWhitespace(it) }) 0 else trimmedStyle.length + 4
    }

    fun cloudVideoPromptLength(prompt: String, style: String, camera: String): Int {
        val trimmedStyle = style.trim { it <= ' ' }
        val trimmedCamera = camera.trim { it <= ' ' }
        return prompt.trim { it <= ' ' }.length +
            (if (trimmedStyle.isEmpty()) 0 else trimmedStyle.length + 4) +
            (if (trimmedCamera.isEmpty()) 0 else trimmedCamera.length + 6)
    }

    fun referenceLimit(mode: CreationMode): Int = when (mode) {
        CreationMode.IMAGE_IMAGE -> 10
        CreationMode.IMAGE_VIDEO -> 10
        CreationMode.FRAME_VIDEO -> 2
        CreationMode.STYLE_REDRAW -> 1
        else -> 0
    }

    /**
     * References must fall in 0..limit, so modes outside the four listed accept none; a mode that
     * requires a reference needs at least one, and any other mode needs a non-blank prompt.
     */
    fun canGenerate(mode: CreationMode, prompt: String, referenceCount: Int): Boolean {
        val limit = referenceLimit(mode)
        return prompt.length <= PROMPT_LIMIT &&
            referenceCount in 0..limit &&
            (if (mode.requiresReference) referenceCount > 0 else prompt.isNotBlank())
    }

    /**
     * A zero or negative cost is never affordable.
     */
    fun canAfford(credits: Int, cost: Int): Boolean = cost > 0 && credits >= cost
}
