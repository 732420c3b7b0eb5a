/*
 * Gives composables a ServerHomeContent that survives recomposition, scoped to the nearest
 * ViewModelStoreOwner in the context chain, and defines the key whose change forces new content.
 */
package com.altanex.comic.ui.screens

import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.altanex.comic.data.ServerSession

/**
 * Two sessions share a home only if base URL, profile id and read-cache epoch all match, and a
 * missing profile or id gives an empty id.
 */
internal fun homeOwner(session: ServerSession) = HomeOwner(session.baseUrl,session.profile?.optString("id").orEmpty(),session.readCacheEpoch)
@Composable
fun rememberServerHomeContent(server:ServerSession):ServerHomeContent{
    val context=LocalContext.current
    // Walk the wrapped contexts up to the first ViewModelStoreOwner.
    val owner=remember(context){generateSequence(context){(it as? ContextWrapper)?.baseContext}.filterIsInstance<ViewModelStoreOwner>().firstOrNull()}
    val state=remember(owner){if(owner!=null)ViewModelProvider(owner)[ServerHomeStateHolder::class.java]else ServerHomeStateHolder()}
    // Without a store owner the holder is not managed by a ViewModelStore, so close it here.
    DisposableEffect(state,owner){onDispose{if(owner==null)state.close()}}
    val id=homeOwner(server)
    // Keying on id as well as server makes the holder be asked again when the owner changes inside
    // the same session object.
    return remember(state,server,id){state.contentFor(server)}
}
