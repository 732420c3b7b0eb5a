/*
 * Callback that sets the shared group state to this option's label when invoked.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.Unit

internal class ServerRecordsGroupSelect(
    private val label: String,
    private val group: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        group.value = label
    }
}
