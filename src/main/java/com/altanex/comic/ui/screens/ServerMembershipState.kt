/*
 * Links Compose screens to the membership holder and picks default plan and payment provider
 * choices. The holder comes from the nearest ViewModelStoreOwner found in the Context chain;
 * without one, a local instance is created and closed on dispose. Content is remembered against
 * the session's owner, so a new base URL, profile id or cache epoch recomputes it.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.altanex.comic.data.ServerSession
import kotlin.sequences.filterIsInstance
import kotlin.sequences.firstOrNull
import kotlin.sequences.generateSequence
import org.json.JSONObject

/**
 * With no profile, the subject is an empty string, so the owner depends only on baseUrl and the
 * cache epoch.
 */
internal fun ServerSession.membershipOwner(): MembershipOwner = MembershipOwner(
    origin = baseUrl,
    account = profile?.optString("id").orEmpty(),
    epoch = readCacheEpoch
)

/**
 * The fallback order is: the plan whose id matches, then the first real_enabled plan that is not
 * display-only, then the first plan. The result is null only when offered is empty.
 */
internal fun membershipSelectedPlan(offered: List<JSONObject>, preferred: String): JSONObject? =
    offered.firstOrNull { it.optString("id") == preferred }
        ?: offered.firstOrNull { it.optBoolean("real_enabled") && !serverPlanPresentation(it).displayOnly }
        ?: offered.firstOrNull()

/**
 * The preferred provider wins only if its label is in methods. For example, with preferred
 * "ALIPAY" and only the WeChat label present, the result is "WECHAT".
 */
internal fun membershipSelectedProvider(preferred: String, methods: Set<String>): String = when {
    preferred == "WECHAT" && "微信支付" in methods -> "WECHAT"
    preferred == "ALIPAY" && "支付宝支付" in methods -> "ALIPAY"
    "微信支付" in methods -> "WECHAT"
    "支付宝支付" in methods -> "ALIPAY"
    else -> ""
}

@Composable
internal fun rememberServerMembershipContent(server: ServerSession): ServerMembershipContent {
    val context = LocalContext.current
    val activityOwner = remember(context) { context.membershipViewModelOwner() }
    val holder = remember(activityOwner) {
        // ViewModelProvider returns the same holder for this owner across recompositions.
        activityOwner?.let { ViewModelProvider(it)[ServerMembershipStateHolder::class.java] }
            ?: ServerMembershipStateHolder()
    }
    // A holder without a ViewModelStoreOwner is not cleared by the framework, so close it here.
    DisposableEffect(holder, activityOwner) {
        onDispose {
            // Only the local fallback holder is closed here, because a ViewModel-backed holder
            // closes itself in onCleared.
            if (activityOwner == null) holder.close()
        }
    }
    // Reading membershipOwner() as a key reruns contentFor when the owner changes.
    return remember(holder, server, server.membershipOwner()) { holder.contentFor(server) }
}

// Walks the ContextWrapper chain to find the nearest ViewModelStoreOwner.
private fun Context.membershipViewModelOwner(): ViewModelStoreOwner? =
    generateSequence(this) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<ViewModelStoreOwner>()
        .firstOrNull()
