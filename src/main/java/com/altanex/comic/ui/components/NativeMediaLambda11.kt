/*
 * Holds ten values and, when invoked with a Composer and an Int, hands them to nativeMediaContent
 * in declaration order.
 */
package com.altanex.comic.ui.components

import androidx.compose.runtime.Composer

internal class NativeMediaLambda11(
    private val index: Int,
    private val count: Int,
    private val fraction: Float,
    private val selected: Boolean,
    private val label: String,
    private val onClick: () -> Unit,
    private val onDismiss: () -> Unit,
    private val enabled: Boolean,
    private val titleRes: Int,
    private val messageRes: Int
) : (Composer, Int) -> Unit {
    /**
     * The Composer and Int come last, after the held values, so this order must match the
     * parameter list of nativeMediaContent.
     */
    override fun invoke(
        p1: Composer,
        p2: Int
    ) = nativeMediaContent(
        index,
        count,
        fraction,
        selected,
        label,
        onClick,
        onDismiss,
        enabled,
        titleRes,
        messageRes,
        p1,
        p2
    )
}
