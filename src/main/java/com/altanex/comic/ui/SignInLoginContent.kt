/*
 * The sign-in form as AltaNexSignIn hosts it: the form of AltaNexSignInContent.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SignInLoginContent(
    onLogin: () -> Unit,
    legalMessage: MutableState<String?>,
    preferCarrierLogin: Boolean,
) = AltaNexSignInContent(onLogin, legalMessage, preferCarrierLogin)
