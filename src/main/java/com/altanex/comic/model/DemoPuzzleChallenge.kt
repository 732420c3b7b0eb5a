/*
 * Checks a one-shot slider puzzle whose target must lie in 0.35..0.85; verify passes at most once,
 * and only within 120_000 of createdAt and within 0.035 of the target.
 */
package com.altanex.comic.model

import kotlin.math.abs

class DemoPuzzleChallenge(
    val target: Float,
    val createdAt: Long,
) {
    private var consumed = false

    init {
        require(target in 0.35f..0.85f)
    }

    fun verify(position: Float, now: Long): Boolean {
        if (consumed || now < createdAt || now - createdAt > 120_000L ||
            position.isInfinite() || position.isNaN()
        ) {
            return false
        }
        if (abs(position - target) > 0.035f) {
            return false
        }
        consumed = true
        return true
    }
}
