/*
 * Builds a OneClickLoginFlow from the server session, Android context, a composition-bound
 * coroutine scope and the CarrierLoginPage read from a composition local, so a caller can provide
 * another page in place of the native default.
 */
package com.altanex.comic.ui.screens

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import com.altanex.comic.data.ServerSession
import com.altanex.comic.integrations.NativeProviders
import org.json.JSONObject

// Defaults to the native carrier one-click login provider.
val LocalCarrierLoginPage = staticCompositionLocalOf<CarrierLoginPage> {
    object : CarrierLoginPage {
        override fun available(): Boolean = NativeProviders.oneClickAvailable()

        override suspend fun open(
            activity: Activity,
            config: JSONObject,
            onPageOpened: () -> Unit,
        ): String = NativeProviders.oneClick(activity, config, onPageOpened)
    }
}

@Composable
fun rememberOneClickLoginFlow(server: ServerSession): OneClickLoginFlow {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val carrierLoginPage = LocalCarrierLoginPage.current
    // A new flow is created only when one of these four keys changes; otherwise recompositions
    // reuse the same instance.
    return remember(server, context, scope, carrierLoginPage) {
        OneClickLoginFlow(server, context, scope, carrierLoginPage)
    }
}
