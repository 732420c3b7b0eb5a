/*
 * Holds small helpers for the server payment and storage screens: one-line getters and setters
 * over Compose state holders, a check that a stored account key belongs to the signed-in session,
 * a byte-to-GiB formatter, and wrappers that forward their arguments unchanged to the order
 * lifecycle card and action.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altanex.comic.data.ServerSession
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private fun serverStorageUsageCardProfile(state: MutableState<JSONObject?>): JSONObject? = state.value
private fun serverStorageUsageCardText(state: MutableState<String>): String = state.value
private fun serverStorageUsageCardFlag(state: MutableState<Boolean>): Boolean = state.value
private fun serverStorageUsageCardSetFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * MutableIntState is read through intValue, which avoids boxing the Int.
 */
private fun serverStorageUsageCardCount(state: MutableIntState): Int = state.intValue

// An account key is the server base URL and the profile id joined by a NUL character.
private fun serverStorageUsageCardCurrentAccount(session: ServerSession, account: String): Boolean {
    // A logged-out session never matches, whatever the key holds.
    if (!session.loggedIn) {
        return false
    }
    val baseUrl = session.baseUrl
    val profile = session.profile
    // A missing profile or id gives an empty id, so the key then ends right after the NUL.
    val userId = profile?.optString("id").orEmpty()
    return account == "$baseUrl\u0000$userId"
}

private fun serverStorageUsageCardBytes(value: Long): String {
    // Divides by 2^30 to three decimals, rounding half up; for example, 1610612736 gives "1.500
    // GiB" and 1 gives "0.000 GiB", while toPlainString keeps large sizes out of exponent
    // notation.
    return BigDecimal.valueOf(value)
        .divide(BigDecimal.valueOf(1073741824L), 3, RoundingMode.HALF_UP)
        .toPlainString() + " GiB"
}

internal fun serverOrderLifecycleCardFlag(state: State<Boolean>): Boolean {
    return state.value
}

private fun serverOrderLifecycleCardHandler(state: State<(JSONObject) -> Unit>): (JSONObject) -> Unit {
    val value = state.value
    return value
}

private fun serverOrderLifecycleCardSetOrder(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

internal fun serverOrderLifecycleCardSetText(state: MutableState<String>, text: String) { state.value = text }
private fun serverStorageUsageCardSetProfile(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
private fun serverStorageUsageCardSetString(state: MutableState<String>, value: String) { state.value = value }
private fun serverStorageUsageCardSetCount(state: MutableIntState, value: Int) { state.intValue = value }
private fun serverStorageUsageCardValue(state: State<Any?>): Any? = state.value

internal fun serverOrderLifecycleAction(
    account: String,
    session: ServerSession,
    orderId: String,
    busy: MutableState<Boolean?>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    order: State<JSONObject?>,
    grantedAccount: MutableState<String?>,
    purchaseBusy: Boolean,
    scope: CoroutineScope,
    reloadToken: MutableState<Int?>,
) {
    // Passes every argument through in the same order, so this signature must stay aligned with
    // serverOrderLifecycleCardInner.
    serverOrderLifecycleCardInner(account, session, orderId, busy, error, message, order, grantedAccount, purchaseBusy, scope, reloadToken)
}

@Composable
private fun serverOrderLifecycleCardRestart(
    orderId: JSONObject,
    subscribed: String,
    refreshing: Boolean,
    actions: (JSONObject) -> Unit,
    startPolling: () -> Unit,
) {
    // Arguments go positionally, so their order must match ServerOrderLifecycleCard's parameter
    // list.
    ServerOrderLifecycleCard(orderId, subscribed, refreshing, actions, startPolling)
}

/**
 * Throws the given exception as is; the Nothing return type lets a call stand wherever a value is
 * expected.
 */
private fun <T : Throwable> rethrow(exception: Throwable): Nothing = throw exception
