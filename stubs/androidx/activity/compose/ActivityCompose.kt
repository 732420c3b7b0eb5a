/*
 * Stand-in for androidx.activity.compose (served only as an AAR): setContent hosts the Compose
 * tree in a ComposeView, BackHandler registers with the activity's back dispatcher, and
 * rememberLauncherForActivityResult registers with the activity's result registry.
 */
package androidx.activity.compose

import android.content.Context
import android.content.ContextWrapper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    // Always builds a new ComposeView, so a second call replaces the first view. AndroidX reuses a
    // ComposeView that is already the content view.
    val view = ComposeView(this)
    view.setParentCompositionContext(parent)
    view.setContent(content)
    setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
}

internal fun Context.findActivity(): ComponentActivity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is ComponentActivity) return current
        current = current.baseContext
    }
    return null
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentOnBack by rememberUpdatedState(onBack)
    val callback = remember {
        object : OnBackPressedCallback(enabled) {
            override fun handleOnBackPressed() = currentOnBack()
        }
    }
    SideEffect { callback.isEnabled = enabled }
    // With no ComponentActivity in the context chain, no callback is registered. AndroidX throws
    // when no back dispatcher owner is provided.
    val owner: OnBackPressedDispatcherOwner? = LocalContext.current.findActivity()
    DisposableEffect(owner) {
        owner?.onBackPressedDispatcher?.addCallback(owner, callback)
        onDispose { callback.remove() }
    }
}

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val launcher: ActivityResultLauncher<I>,
    private val currentContract: State<ActivityResultContract<I, O>>,
) : ActivityResultLauncher<I>() {
    val contract: ActivityResultContract<I, O> get() = currentContract.value
    override fun launch(input: I) = launcher.launch(input)
    override fun unregister() = launcher.unregister()
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val currentOnResult by rememberUpdatedState(onResult)
    val currentContract = rememberUpdatedState(contract)
    val activity = requireNotNull(LocalContext.current.findActivity()) { "No ComponentActivity hosts this composition" }
    // One registration per call site, as AndroidX keeps: a launch and its answer use the latest
    // contract and callback, so a contract object made anew each composition loses no answer.
    val launcher = remember(activity) {
        ManagedActivityResultLauncher(activity.activityResultRegistry.register({ currentContract.value }) { currentOnResult(it) }, currentContract)
    }
    DisposableEffect(launcher) { onDispose { launcher.unregister() } }
    return launcher
}

private operator fun <T> androidx.compose.runtime.State<T>.getValue(thisObj: Any?, property: kotlin.reflect.KProperty<*>): T = value
