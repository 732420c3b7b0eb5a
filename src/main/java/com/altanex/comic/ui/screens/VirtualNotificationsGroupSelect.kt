/*
 * Click handler that stores its fixed label into the shared group state, which selects that group.
 */
package com.altanex.comic.ui.screens

internal class VirtualNotificationsGroupSelect(
    private val label: String,
    private val group: androidx.compose.runtime.MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        group.value = label
    }
}
