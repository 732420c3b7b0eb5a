/*
 * rememberFullscreenSafePadding makes the hosting dialog window draw edge to edge and tracks how
 * far the system bars, display cutout and gesture area overlap the dialog's view. Full-screen
 * dialogs (the creation viewers, the welcome grant, media and detail viewers) pad their layout by
 * the result.
 */
package com.altanex.comic.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.sequences.filterIsInstance
import kotlin.sequences.firstOrNull
import kotlin.sequences.generateSequence

/**
 * Returns padding in dp that keeps content clear of the system bars, display cutout and bottom
 * gesture area, measured against the current view. It must run inside a Compose Dialog's content
 * so that view.parent provides the dialog window; elsewhere the window setup is skipped and only
 * insets are measured.
 */
@Composable
internal fun rememberFullscreenSafePadding(): PaddingValues {
    val view = LocalView.current
    val configuration = LocalConfiguration.current
    val context = LocalContext.current
    val density = LocalDensity.current
    // Walks the ContextWrapper chain until it finds an Activity, giving null if none is wrapped;
    // the result is kept until the context changes.
    val activity = remember(context) {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .firstOrNull()
    }
    // Non-null only when the view's parent is a DialogWindowProvider, which is the case inside a
    // Compose Dialog.
    val dialogWindow = (view.parent as? DialogWindowProvider)?.window

    // Keyed on orientation and screen size, so the window setup is applied again after a rotation
    // or resize.
    DisposableEffect(
        dialogWindow,
        configuration.orientation,
        configuration.screenWidthDp,
        configuration.screenHeightDp,
    ) {
        if (dialogWindow != null) {
            // With decor fitting off, content draws under the system bars, which is why the
            // padding is computed by hand below.
            WindowCompat.setDecorFitsSystemWindows(dialogWindow, false)
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            dialogWindow.attributes = dialogWindow.attributes.apply {
                // Pinning the window to the top-left corner at offset 0,0 keeps its on-screen
                // location in line with the screen bounds used in currentInsets.
                gravity = Gravity.START or Gravity.TOP
                x = 0
                y = 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On Android 11 and later, this stops the window manager from shrinking the
                    // window to avoid system bars.
                    setFitInsetsTypes(0)
                }
            }
            // Transparent bars let the dialog's own background show under the status and
            // navigation bars.
            dialogWindow.statusBarColor = android.graphics.Color.TRANSPARENT
            dialogWindow.navigationBarColor = android.graphics.Color.TRANSPARENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Turns off the scrim the system may draw behind a transparent navigation bar.
                dialogWindow.isNavigationBarContrastEnforced = false
            }
        }
        // Stretches the dialog window to the full display instead of wrapping its content.
        dialogWindow?.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Forces a new layout pass, so the global layout listener below recomputes the padding for
        // the changed window.
        view.requestLayout()
        // Nothing is restored on dispose; the window changes stay in place.
        onDispose {}
    }

    // Takes the larger of the dialog's and the activity's root insets on each side, so one source
    // that reports nothing does not zero the padding.
    fun currentInsets(): Insets {
        val windowInsets = ViewCompat.getRootWindowInsets(view)
        val activityInsets = activity?.window?.decorView?.let(ViewCompat::getRootWindowInsets)
        // getInsetsIgnoringVisibility reports the bars' space even while they are hidden, so
        // content does not jump when the bars show.
        val cutoutInsets = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        val insets = Insets.max(
            windowInsets?.getInsetsIgnoringVisibility(cutoutInsets) ?: Insets.NONE,
            activityInsets?.getInsetsIgnoringVisibility(cutoutInsets) ?: Insets.NONE,
        )
        // The bottom edge also covers the gesture area. For example, bars of 0 and a gesture inset
        // of 48 give a bottom of 48.
        val gestureBottom = maxOf(
            windowInsets?.getInsets(WindowInsetsCompat.Type.systemGestures())?.bottom ?: 0,
            activityInsets?.getInsets(WindowInsetsCompat.Type.systemGestures())?.bottom ?: 0,
        )
        val bottom = maxOf(insets.bottom, gestureBottom)
        // Before the view has been measured, there is no overlap to compute, so the screen-level
        // insets are returned as they are.
        if (view.width <= 0 || view.height <= 0) return Insets.of(insets.left, insets.top, insets.right, bottom)

        // Convert the screen-level insets into the part that overlaps this view.
        val location = IntArray(2)
        // Example: on a 1080x2400 screen with a top inset of 80 and a bottom of 48, a view at
        // (0,0) sized 1080x2400 gets top 80 and bottom 48. A view at (0,80) with height 2272 gets
        // 0 for both.
        view.getLocationOnScreen(location)
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // On Android 11 and later, the current window bounds are used; older versions fall back to
        // the real display size anchored at 0,0.
        val screenBounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowManager.currentWindowMetrics.bounds
        } else {
            Rect().also { bounds ->
                val metrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay.getRealMetrics(metrics)
                bounds.set(0, 0, metrics.widthPixels, metrics.heightPixels)
            }
        }
        return Insets.of(
            (screenBounds.left + insets.left - location[0]).coerceAtLeast(0),
            (screenBounds.top + insets.top - location[1]).coerceAtLeast(0),
            (location[0] + view.width - (screenBounds.right - insets.right)).coerceAtLeast(0),
            (location[1] + view.height - (screenBounds.bottom - bottom)).coerceAtLeast(0),
        )
    }

    // Starts with a synchronous measurement, so the first frame is already padded; it is recreated
    // if the view changes.
    var padding by remember(view) { mutableStateOf(currentInsets()) }
    DisposableEffect(view) {
        // Recomputes the padding after every layout pass. The state only triggers recomposition
        // when the Insets value actually changes.
        val listener = ViewTreeObserver.OnGlobalLayoutListener { padding = currentInsets() }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // The posted call catches insets that arrive after the first layout, and
        // requestApplyInsets asks the system to dispatch them.
        view.post { padding = currentInsets() }
        ViewCompat.requestApplyInsets(view)
        onDispose {
            // Removing the listener stops it from firing after the composable leaves the screen.
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }

    // Converts the pixel insets to dp with the current display density.
    return PaddingValues(
        start = with(density) { padding.left.toDp() },
        top = with(density) { padding.top.toDp() },
        end = with(density) { padding.right.toDp() },
        bottom = with(density) { padding.bottom.toDp() },
    )
}
