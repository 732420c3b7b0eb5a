/*
 * Stand-in for androidx.activity's ComponentActivity, ComponentDialog, the back dispatcher and
 * edge-to-edge (the AndroidX activity library is served only as an AAR). Called members only, each
 * doing its work on the platform Activity/Dialog: a lifecycle that follows the activity's
 * callbacks, a back dispatcher that runs registered callbacks before finishing, and an
 * activity-result registry over startActivityForResult/requestPermissions.
 */
package androidx.activity

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultRegistry
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

interface OnBackPressedDispatcherOwner : LifecycleOwner {
    val onBackPressedDispatcher: OnBackPressedDispatcher
}

abstract class OnBackPressedCallback(enabled: Boolean) {
    var isEnabled: Boolean = enabled
    internal var removeAction: (() -> Unit)? = null
    abstract fun handleOnBackPressed()
    fun remove() {
        removeAction?.invoke()
    }
}

/** Runs the most recently added enabled callback; with none, runs [fallback]. */
class OnBackPressedDispatcher(private val fallback: () -> Unit) {
    private val callbacks = ArrayDeque<OnBackPressedCallback>()

    fun addCallback(callback: OnBackPressedCallback) {
        callbacks.addLast(callback)
        callback.removeAction = { callbacks.remove(callback) }
    }

    /**
     * Adds the callback at once unless the owner is destroyed, and never removes it on later
     * lifecycle changes. AndroidX instead keeps the callback active only while the owner is
     * started and removes it when the owner is destroyed.
     */
    fun addCallback(owner: LifecycleOwner, callback: OnBackPressedCallback) {
        if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
        addCallback(callback)
    }

    fun hasEnabledCallbacks(): Boolean = callbacks.any { it.isEnabled }

    fun onBackPressed() {
        val callback = callbacks.lastOrNull { it.isEnabled }
        if (callback != null) callback.handleOnBackPressed() else fallback()
    }
}

open class ComponentActivity : Activity(), OnBackPressedDispatcherOwner, ViewModelStoreOwner {
    private val lifecycleRegistry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val viewModelStore: ViewModelStore by lazy { ViewModelStore() }
    override val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }
    val activityResultRegistry = ActivityResultRegistry(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    override fun onPause() {
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        onBackPressedDispatcher.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!activityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (!activityResultRegistry.dispatchPermissions(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}

open class ComponentDialog(context: Context, themeResId: Int = 0) :
    Dialog(context, themeResId), OnBackPressedDispatcherOwner {
    private val lifecycleRegistry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    override fun onStop() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        super.onStop()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        onBackPressedDispatcher.onBackPressed()
    }
}

/** System bar colours for [enableEdgeToEdge]. */
class SystemBarStyle private constructor(val scrim: Int, val darkScrim: Int, val dark: Boolean) {
    companion object {
        fun dark(scrim: Int) = SystemBarStyle(scrim, scrim, true)
        fun light(scrim: Int, darkScrim: Int) = SystemBarStyle(scrim, darkScrim, false)
        fun auto(lightScrim: Int, darkScrim: Int) = SystemBarStyle(lightScrim, darkScrim, false)
    }
}

/** Lets the window draw behind the system bars and colours them as given. */
fun ComponentActivity.enableEdgeToEdge(
    statusBarStyle: SystemBarStyle = SystemBarStyle.auto(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
    navigationBarStyle: SystemBarStyle = SystemBarStyle.auto(0xE6FFFFFF.toInt(), 0x801B1B1B.toInt()),
) {
    window.setDecorFitsSystemWindows(false)
    // Only the light scrim is ever applied; darkScrim and dark are ignored. The library picks the
    // dark scrim in night mode and also sets the bar icon appearance.
    window.statusBarColor = statusBarStyle.scrim
    window.navigationBarColor = navigationBarStyle.scrim
}
