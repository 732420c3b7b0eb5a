/*
 * Walks a Context's ContextWrapper chain to the underlying Activity, returning null when none
 * exists.
 */
@file:JvmName("NativeProvidersKt")

package com.altanex.comic.integrations

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

tailrec fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}
