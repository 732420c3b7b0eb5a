/*
 * Holds the available and known creation modes, a failure flag and a retry callback.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.model.CreationMode

data class CreationEntryAvailability(
    val modes: Set<CreationMode>,
    val knownModes: Set<CreationMode>,
    val failed: Boolean,
    val retry: () -> Unit
) {
    /**
     * modes is checked first, so a mode in both sets is AVAILABLE, and one in neither set is
     * UNKNOWN.
     */
    fun status(mode: CreationMode) =
        if (mode in modes) CreationAvailability.AVAILABLE
        else if (mode in knownModes) CreationAvailability.UNAVAILABLE
        else CreationAvailability.UNKNOWN
}
