/*
 * Shows a first-launch gate that either offers login or decline choices or displays one policy
 * document read from app assets. A single saved state value holding the open document decides
 * which view is drawn: null shows the guide, and a value shows that document's text. Choosing
 * carrier or phone login reports the method through onAccept, while "no registration" and back on
 * the guide report onDecline. Opening or closing a document only changes local state, so the
 * caller hears nothing until a choice is made.
 */
package com.altanex.comic.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.FirstLaunchLoginMethod
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.LanhuBackdrop
import com.altanex.comic.ui.theme.paperWhite

@Composable
fun FirstLaunchPrivacyGate(
    onAccept: (FirstLaunchLoginMethod) -> Unit,
    onDecline: () -> Unit,
) {
    // Kept with rememberSaveable so a recreated screen comes back showing the same document
    // instead of falling back to the guide.
    val document = rememberSaveable { mutableStateOf<FirstLaunchDocument?>(null) }
    // Back closes an open document first; otherwise it declines.
    BackHandler {
        if (document.value == null) onDecline() else document.value = null
    }

    // Read once into a local so the null check smart-casts and every later use sees the same
    // non-null document.
    val activeDocument = document.value
    if (activeDocument == null) {
        FirstLaunchPrivacyGuide(
            onAccept = { onAccept(FirstLaunchLoginMethod.CARRIER) },
            onDecline = onDecline,
            onTerms = { document.value = FirstLaunchDocument.TERMS },
            onPrivacy = { document.value = FirstLaunchDocument.PRIVACY },
            onAcceptSms = { onAccept(FirstLaunchLoginMethod.SMS) },
        )
        // The early return stops the document view from also being composed beneath the guide.
        return
    }

    val context = LocalContext.current
    // Keyed on context and document, so each opened document is read once and read again only when
    // either key changes. The read runs synchronously during composition, and use closes the
    // reader even if reading fails.
    val text = remember(context, activeDocument) {
        context.assets.open("first-launch-policies/${activeDocument.file}")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
    }
    Box(Modifier.fillMaxSize()) {
        LanhuBackdrop()
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .testTag("first-launch-policy-document"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            DetailTopBar(
                title = activeDocument.title,
                onBack = { document.value = null },
            )
            // Makes the policy text selectable. The scroll modifier sits on the Text itself, so a
            // long document scrolls below the fixed top bar.
            SelectionContainer {
                Text(
                    text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 16.dp)
                        .testTag("first-launch-policy-body"),
                    color = paperWhite,
                    fontSize = 14.sp,
                    lineHeight = 23.sp,
                )
            }
        }
    }
}
