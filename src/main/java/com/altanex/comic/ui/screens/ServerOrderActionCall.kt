/*
 * Bundles every argument of serverOrderAction into one object, so the action can be passed around
 * as a plain () -> Any? value and run later.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ServerOrderActionCall(
    private val path: String,
    private val server: ServerSession,
    private val accountKey: String,
    private val lifecycle: MutableState<JSONObject?>,
    private val closeUncertain: MutableState<Boolean>,
    private val automaticRefreshFailed: MutableState<Boolean>,
    private val notifyChanged: State<(JSONObject) -> Unit>,
    private val message: MutableState<String>,
    private val enabled: Boolean,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>
) : () -> Any? {
    /**
     * Each call forwards the same captured values, so enabled stays fixed from construction while
     * the state holders can change between calls.
     */
    override fun invoke(): Any? {
        return serverOrderAction(path, server, accountKey, lifecycle, closeUncertain, automaticRefreshFailed, notifyChanged, message, enabled, scope, busy)
    }
}
