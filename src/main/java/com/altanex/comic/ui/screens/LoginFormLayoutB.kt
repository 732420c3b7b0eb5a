/*
 * Freezes the arguments of one loginFormLayoutB call as a Function2 of Composer and Int. It can
 * then be invoked again with a new composer to repeat that call. The field list and order match
 * LoginFormLayoutA exactly.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composer

class LoginFormLayoutB(
    private val title: String,
    private val onConfirm: () -> Object?,
    private val onCancel: () -> Object?,
    private val message: String,
    private val confirmText: String,
    private val cancelText: String,
    private val onDismiss: () -> Object?,
    private val showCancel: Boolean,
    private val isLoading: Boolean,
    private val onLink: () -> Object?,
    private val isChecked: Boolean,
    private val isEnabled: Boolean,
    private val link: String,
    private val mask0: Int,
    private val mask1: Int,
    private val mask2: Int
) : Function2<Composer, Int, Object?> {
    /**
     * The call takes the captured arguments in declaration order, followed by the composer and
     * changed value supplied by the caller.
     */
    override fun invoke(composer: Composer, changed: Int) = loginFormLayoutB(
        title,
        onConfirm,
        onCancel,
        message,
        confirmText,
        cancelText,
        onDismiss,
        showCancel,
        isLoading,
        onLink,
        isChecked,
        isEnabled,
        link,
        mask0,
        mask1,
        mask2,
        composer,
        changed
    )
}
