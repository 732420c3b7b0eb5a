/*
 * Three states for a creation mode: not yet known, available, or unavailable.
 */
package com.altanex.comic.ui.screens

enum class CreationAvailability {
    UNKNOWN,
    AVAILABLE,
    UNAVAILABLE
}
