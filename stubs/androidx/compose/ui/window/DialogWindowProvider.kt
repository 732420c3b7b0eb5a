/*
 * Stand-in for Compose-for-Android's DialogWindowProvider (not served for the JVM). Scene dialogs
 * have no platform window, so no view here implements it and callers' `as?` checks find none.
 */
package androidx.compose.ui.window

import android.view.Window

interface DialogWindowProvider {
    val window: Window
}
