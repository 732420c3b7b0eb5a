/*
 * Wraps the asset picker's verification-completion step as a suspend function object. It can then
 * be stored or handed to a coroutine launcher and run later, without a lambda capturing all of
 * these values.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

internal class ArkAssetPickerCompleteVerification internal constructor(
    private val server: ServerSession,
    private val verification: MutableState<String>,
    private val identity: String,
    private val notice: MutableState<String>,
    private val verificationUrl: MutableState<String>,
    private val verificationRequest: MutableState<String>,
    private val groupPage: MutableIntState,
    private val seedream: Boolean,
    private val groups: MutableState<List<JSONObject>>,
    private val groupTotal: MutableIntState,
    private val groupId: MutableState<String>,
    private val filter: String,
    private val page: MutableIntState,
    private val settings: MutableState<JSONObject>,
    private val settingsLoaded: MutableState<Boolean>,
    private val rows: MutableState<List<JSONObject>>,
    private val total: MutableIntState,
    private val loaded: MutableState<Boolean>,
) : suspend () -> Unit {
    /**
     * Each call forwards the same session, fixed strings and flags, and shared state holders to
     * completeVerification, in this order. The holders are passed by reference, so any value it
     * sets on them is seen by the screen that owns them.
     */
    override suspend fun invoke() = completeVerification(server, verification, identity, notice, verificationUrl, verificationRequest, groupPage, seedream, groups, groupTotal, groupId, filter, page, settings, settingsLoaded, rows, total, loaded)
}
