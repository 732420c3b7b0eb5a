/*
 * Stand-in for Compose-for-Android's platform layer (not served for the JVM): LocalContext,
 * LocalConfiguration, LocalView, LocalLifecycleOwner and ComposeView. A ComposeView hosts its
 * content in a Compose Multiplatform ImageComposeScene whose composition runs on the Android main
 * Looper, so the app's Compose code runs on Robolectric's Android classes; the scenes of live
 * views are listed in [ComposeView.roots] for whatever drives the screen (the start command and
 * the tests) to render frames and send input.
 */
package androidx.compose.ui.platform

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.android.asCoroutineDispatcher

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
val LocalConfiguration = compositionLocalOf<Configuration> { error("CompositionLocal LocalConfiguration not present") }
val LocalView = staticCompositionLocalOf<View> { error("CompositionLocal LocalView not present") }
val LocalLifecycleOwner: ProvidableCompositionLocal<LifecycleOwner>
    get() = androidx.lifecycle.compose.LocalLifecycleOwner

class ComposeView(context: Context) : FrameLayout(context) {
    private var content: (@Composable () -> Unit)? = null

    /** The scene showing this view's content; null before setContent and after disposal. */
    var scene: ImageComposeScene? = null
        private set

    fun setParentCompositionContext(parent: CompositionContext?) = Unit

    fun setContent(content: @Composable () -> Unit) {
        this.content = content
        val current = scene ?: createScene().also {
            scene = it
            roots += this
        }
        current.setContent { Host() }
    }

    fun disposeComposition() {
        scene?.close()
        scene = null
        roots -= this
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        disposeComposition()
    }

    private fun createScene(): ImageComposeScene {
        val metrics = context.resources.displayMetrics
        return ImageComposeScene(
            width = metrics.widthPixels,
            height = metrics.heightPixels,
            density = Density(metrics.density, context.resources.configuration.fontScale),
            coroutineContext = Handler(Looper.getMainLooper()).asCoroutineDispatcher(),
        ) {}
    }

    @Composable
    private fun Host() {
        val owner = context.lifecycleOwner()
        CompositionLocalProvider(
            LocalContext provides context,
            LocalConfiguration provides context.resources.configuration,
            LocalView provides this,
            *(if (owner != null) arrayOf(LocalLifecycleOwner provides owner) else emptyArray()),
        ) {
            content?.invoke()
        }
    }

    companion object {
        /** The live views, oldest first; the last one is on top. */
        val roots = mutableListOf<ComposeView>()
    }
}

private fun Context.lifecycleOwner(): LifecycleOwner? {
    var current: Context? = this
    while (current != null) {
        if (current is LifecycleOwner) return current
        if (current is OnBackPressedDispatcherOwner) return current
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}
