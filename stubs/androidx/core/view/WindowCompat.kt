/*
 * Stand-in for androidx.core.view's window and insets helpers (androidx.core is served only as
 * an AAR), each handing on to the platform API of the running SDK.
 */
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.core.graphics.Insets

object WindowCompat {
    /**
     * Calls the platform method added in API 30 directly with no fallback, unlike androidx.core,
     * which sets older system-UI flags on earlier SDKs.
     */
    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) =
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)

    /**
     * The view argument is ignored here; the controller is always taken from the window's own
     * platform insets controller.
     */
    @JvmStatic
    fun getInsetsController(window: Window, view: View) = WindowInsetsControllerCompat(window.insetsController)
}

class WindowInsetsControllerCompat internal constructor(private val controller: WindowInsetsController?) {
    constructor(window: Window, view: View) : this(window.insetsController)

    var isAppearanceLightStatusBars: Boolean
        get() = appearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        set(value) = setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, value)

    var isAppearanceLightNavigationBars: Boolean
        get() = appearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        set(value) = setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, value)

    private fun appearance(flag: Int) = controller?.let { it.systemBarsAppearance and flag != 0 } ?: false

    private fun setAppearance(flag: Int, on: Boolean) {
        controller?.setSystemBarsAppearance(if (on) flag else 0, flag)
    }

    var systemBarsBehavior: Int
        get() = controller?.systemBarsBehavior ?: BEHAVIOR_DEFAULT
        set(value) {
            controller?.systemBarsBehavior = value
        }

    fun hide(types: Int) = controller?.hide(types) ?: Unit
    fun show(types: Int) = controller?.show(types) ?: Unit

    companion object {
        const val BEHAVIOR_DEFAULT = WindowInsetsController.BEHAVIOR_DEFAULT
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

class WindowInsetsCompat internal constructor(private val insets: WindowInsets) {
    fun getInsetsIgnoringVisibility(typeMask: Int): Insets =
        Insets.toCompat(insets.getInsetsIgnoringVisibility(typeMask))

    fun getInsets(typeMask: Int): Insets = Insets.toCompat(insets.getInsets(typeMask))

    object Type {
        @JvmStatic fun systemBars() = WindowInsets.Type.systemBars()
        @JvmStatic fun displayCutout() = WindowInsets.Type.displayCutout()
        @JvmStatic fun systemGestures() = WindowInsets.Type.systemGestures()
    }
}

object ViewCompat {
    @JvmStatic
    fun getRootWindowInsets(view: View): WindowInsetsCompat? = view.rootWindowInsets?.let(::WindowInsetsCompat)

    @JvmStatic
    fun requestApplyInsets(view: View) = view.requestApplyInsets()
}
