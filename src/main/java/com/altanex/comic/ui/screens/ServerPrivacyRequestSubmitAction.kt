/*
 * Wraps privacy-request submission as a no-argument callable for use wherever a Function0<Unit>
 * click handler is expected. Each call forwards every captured state holder, the session, the
 * pager and the owner to onPrivacyRequestSubmit unchanged.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * All constructor values are fixed per instance, so changing any of them needs a new instance.
 */
class ServerPrivacyRequestSubmitAction(
    private val scope: CoroutineScope,
    private val descriptionState: MutableState<String>,
    private val keyState: MutableState<String>,
    private val signatureState: MutableState<String>,
    private val kindState: MutableState<String>,
    private val receiptState: MutableState<JSONObject?>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val session: ServerSession,
    private val pager: ServerPagedRows,
    private val owner: String
) : Function0<Unit> {
    override operator fun invoke() = onPrivacyRequestSubmit(scope, descriptionState, keyState, signatureState, kindState, receiptState, errorState, busyState, session, pager, owner)
}
