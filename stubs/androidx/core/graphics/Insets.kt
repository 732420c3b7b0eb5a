/*
 * Stand-in for androidx.core.graphics.Insets (androidx.core is served only as an AAR).
 */
package androidx.core.graphics

/**
 * The constructor is public here; androidx keeps it private and builds through of().
 */
data class Insets(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    companion object {
        @JvmField
        val NONE = Insets(0, 0, 0, 0)

        @JvmStatic
        fun of(left: Int, top: Int, right: Int, bottom: Int) = Insets(left, top, right, bottom)

        @JvmStatic
        fun max(a: Insets, b: Insets) = Insets(
            maxOf(a.left, b.left), maxOf(a.top, b.top), maxOf(a.right, b.right), maxOf(a.bottom, b.bottom),
        )

        internal fun toCompat(insets: android.graphics.Insets) = Insets(insets.left, insets.top, insets.right, insets.bottom)
    }
}
