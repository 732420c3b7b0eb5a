/*
 * Stand-in for Compose-for-Android's DialogProperties(..., decorFitsSystemWindows) form (the
 * desktop class has no such parameter). A dialog that does not fit the system windows draws
 * behind the bars: on the JVM that is a dialog that ignores the platform insets. The parameter has
 * no default here, so calls without it keep resolving to the desktop constructor.
 */
package androidx.compose.ui.window

fun DialogProperties(
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    usePlatformDefaultWidth: Boolean = true,
    decorFitsSystemWindows: Boolean,
): DialogProperties = DialogProperties(
    dismissOnBackPress = dismissOnBackPress,
    dismissOnClickOutside = dismissOnClickOutside,
    usePlatformDefaultWidth = usePlatformDefaultWidth,
    usePlatformInsets = decorFitsSystemWindows,
)
