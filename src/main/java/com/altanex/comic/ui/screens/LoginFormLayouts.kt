/*
 * The bodies behind the compiled-lambda classes LoginFormLayoutA/B and LoginToggleAction. The two
 * layouts draw the sign-in confirm dialog into the composer they are handed: A asks to confirm a
 * message, B asks for consent to the linked documents. The toggle clears the form's five states
 * and runs its action, when enabled. The mask values are the defaults' bit masks of the compiled
 * call and are not read.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun loginFormLayoutA(
    title: String,
    onConfirm: () -> Object?,
    onCancel: () -> Object?,
    message: String,
    confirmText: String,
    cancelText: String,
    onDismiss: () -> Object?,
    showCancel: Boolean,
    isLoading: Boolean,
    onLink: () -> Object?,
    isChecked: Boolean,
    isEnabled: Boolean,
    link: String,
    mask0: Int,
    mask1: Int,
    mask2: Int,
    composer: Composer,
    changed: Int,
): Object? {
    val linkClick: (() -> Unit)? = if (link.isBlank()) null else { { onLink() } }
    val content: @Composable () -> Unit = {
        LanhuConfirmDialog(
            title = title,
            onDismiss = { onDismiss() },
            onConfirm = { onConfirm() },
            confirmLabel = if (isLoading) "请稍候…" else confirmText,
            dismissLabel = cancelText.takeIf { showCancel },
            body = message,
            onBodyClick = linkClick,
            confirmEnabled = isEnabled && !isLoading,
            onDismissButtonClick = { onCancel() },
        )
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
    return null
}

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun loginFormLayoutB(
    title: String,
    onConfirm: () -> Object?,
    onCancel: () -> Object?,
    message: String,
    confirmText: String,
    cancelText: String,
    onDismiss: () -> Object?,
    showCancel: Boolean,
    isLoading: Boolean,
    onLink: () -> Object?,
    isChecked: Boolean,
    isEnabled: Boolean,
    link: String,
    mask0: Int,
    mask1: Int,
    mask2: Int,
    composer: Composer,
    changed: Int,
): Object? {
    val content: @Composable () -> Unit = {
        LanhuConfirmDialog(
            title = title,
            onDismiss = { onDismiss() },
            onConfirm = { onConfirm() },
            confirmLabel = if (isLoading) "请稍候…" else confirmText,
            dismissLabel = cancelText.takeIf { showCancel },
            confirmEnabled = isEnabled && isChecked && !isLoading,
            onDismissButtonClick = { onCancel() },
            agreementMode = true,
            onAgreementClick = { onLink() },
            agreement = link.ifBlank { message },
        )
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
    return null
}

/** Clears the five form states and runs [onToggle]; nothing happens while not [enabled]. */
internal fun loginToggleAction(
    onToggle: () -> Object?,
    enabled: Boolean,
    stateA: MutableState<Object?>,
    stateB: MutableState<Object?>,
    stateC: MutableState<Object?>,
    stateD: MutableState<Object?>,
    stateE: MutableState<Object?>,
): Object? {
    if (!enabled) return null
    listOf(stateA, stateB, stateC, stateD, stateE).forEach { it.value = null }
    return onToggle()
}
