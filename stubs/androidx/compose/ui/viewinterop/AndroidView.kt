/*
 * Stand-in for Compose-for-Android's AndroidView (not served for the JVM). The platform view is
 * made once, added to the hosting ComposeView so it is attached to the window and gets its
 * lifecycle callbacks, sized to the composable's bounds, and updated on every recomposition. The
 * scene shows its bounds as a black box, as a video surface looks before its first frame.
 */
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val host = LocalView.current as? ViewGroup
    val view = remember { factory(context) }
    DisposableEffect(view, host) {
        host?.addView(view, ViewGroup.LayoutParams(0, 0))
        onDispose { host?.removeView(view) }
    }
    SideEffect { update(view) }
    Box(
        modifier
            .onSizeChanged { size ->
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(size.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(size.height, View.MeasureSpec.EXACTLY),
                )
                view.layout(0, 0, size.width, size.height)
            }
            .background(Color.Black),
    )
}
