/*
 * Shows the sign-in screen, swapping between the login form and a policies page according to one
 * saveable, nullable string: null shows the form, and any other value is passed to PoliciesScreen
 * as its body. Back, and the policies page's own back action, both reset that string to null
 * through setSignInMessage. The remaining helpers read state values and start a session check in a
 * coroutine scope.
 */
package com.altanex.comic.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.BrandSnackbarHost
import com.altanex.comic.ui.screens.PoliciesScreen
import com.altanex.comic.ui.theme.InkBlack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AltaNexSignIn(
    snackbarHostState: SnackbarHostState,
    preferCarrierLogin: Boolean,
    onLogin: () -> Unit,
) {
    // rememberSaveable keeps the open policies page across configuration changes; the same state
    // is handed to SignInLoginContent, so the form and this screen share it.
    val signInLegalMessage = rememberSaveable { mutableStateOf<String?>(null) }
    // The form leaves composition while a policies page shows; providing it under the fixed
    // "sign-in" key restores its saved state when it returns.
    val signInSaveableStateHolder = rememberSaveableStateHolder()

    // Back closes an open legal page; without one it is left to the form, or leaves the app.
    BackHandler(enabled = signInLegalMessage.currentSignInMessage() != null) {
        setSignInMessage(signInLegalMessage, null)
    }

    Scaffold(
        snackbarHost = { BrandSnackbarHost(snackbarHostState) },
        containerColor = InkBlack,
        contentWindowInsets = ScaffoldDefaults.contentWindowInsets.union(WindowInsets.displayCutout),
    ) { padding ->
        Box(Modifier.fillMaxSize()) {
            PremiumAuroraBackground()
            // Read once into a local so the branch and the body use the same value.
            val legalPageKey = signInLegalMessage.currentSignInMessage()
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .consumeWindowInsets(padding)
                    .imePadding()
            ) {
                if (legalPageKey != null) {
                    // On wide screens the page is capped at 640dp and centred at the top.
                    Box(
                        modifier = Modifier.align(Alignment.TopCenter).widthIn(max = 640.dp).fillMaxSize(),
                    ) {
                        PoliciesScreen(
                            onBack = { setSignInMessage(signInLegalMessage, null) },
                            body = legalPageKey,
                        )
                    }
                } else {
                    signInSaveableStateHolder.SaveableStateProvider("sign-in") {
                        SignInLoginContent(
                            onLogin = onLogin,
                            legalMessage = signInLegalMessage,
                            preferCarrierLogin = preferCarrierLogin,
                        )
                    }
                }
            }
        }
    }
}

private fun MutableState<String?>.currentSignInMessage(): String? = value

private fun MutableState<String>.currentAppMessage(): String = value

private fun setSignInMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun MutableIntState.currentSessionNonce(): Int = intValue

/**
 * Launches in the receiver scope and returns no Job, so the check is cancelled only with that
 * scope.
 */
private fun CoroutineScope.launchSessionCheck(
    snackbarHostState: SnackbarHostState,
    serverSession: ServerSession,
) {
    launch {
        runSessionCheck(snackbarHostState, serverSession)
    }
}

/** Called by the root once sign-in reports success; the check runs in the root's scope. */
internal fun signIn(scope: CoroutineScope, snackbarHostState: SnackbarHostState, serverSession: ServerSession) =
    scope.launchSessionCheck(snackbarHostState, serverSession)

private suspend fun runSessionCheck(snackbarHostState: SnackbarHostState, serverSession: ServerSession) =
    showLoginSuccess(snackbarHostState, serverSession)
