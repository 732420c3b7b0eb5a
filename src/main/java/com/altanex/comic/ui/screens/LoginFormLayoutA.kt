/*
 * Freezes the arguments of one loginFormLayoutA call as a Function2 of Composer and Int. The
 * object can then be invoked again with a fresh composer, reproducing the same call.
 * LoginFormLayoutB holds identical fields but calls loginFormLayoutB instead.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composer

class LoginFormLayoutA(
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
     * Only the composer and changed value vary per call; every other argument, including the three
     * mask ints, comes from construction and is passed through in order.
     */
    override fun invoke(composer: Composer, changed: Int) = loginFormLayoutA(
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
