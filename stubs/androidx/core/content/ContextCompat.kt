/*
 * Stand-in for androidx.core.content.ContextCompat (androidx.core is served only as an AAR).
 */
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
