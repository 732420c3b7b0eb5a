/*
 * Gates developer tooling: enabled holds only in debug builds after the launch or instrumentation
 * opts in, and requireEnabled throws IllegalStateException otherwise.
 */
package com.altanex.comic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Developer surfaces stay out of production builds and are opt-in.
 */
object DeveloperAccess {
    const val INTENT_EXTRA = "com.altanex.comic.DEVELOPER_TOOLS"

    /**
     * Backed by Compose state, so composables reading enabled recompose when either opt-in flips.
     */
    private var launchOptIn by mutableStateOf(false)
    private var instrumentationOptIn by mutableStateOf(false)

    internal fun configureLaunch(explicitOptIn: Boolean) {
        launchOptIn = explicitOptIn
    }

    internal fun configureInstrumentation(explicitOptIn: Boolean) {
        instrumentationOptIn = explicitOptIn
    }

    fun requireEnabled() {
        check(enabled) { "服务暂不可用，请稍后重试" }
    }

    val enabled: Boolean
        get() = BuildConfig.DEBUG && (launchOptIn || instrumentationOptIn)
}
