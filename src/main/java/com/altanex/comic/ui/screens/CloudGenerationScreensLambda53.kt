/*
 * Wraps a no-argument callback that, each time it runs, hands its captured scope, server session,
 * account key, id, workspace and state holders to cloudProgressConfirm.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalWorkspace
import kotlinx.coroutines.CoroutineScope

class CloudGenerationScreensLambda53(
    val `$scope`: CoroutineScope,
    val `$busy$delegate`: MutableState<Boolean>,
    val `$server`: ServerSession,
    val `$accountKey`: String,
    val `$id`: String,
    val `$workspace`: MutableState<LocalWorkspace?>,
    val `$updatedAt$delegate`: MutableIntState,
    val `$message$delegate`: MutableState<String>,
) : Function0<Unit> {
    /**
     * The state holders are passed by reference, so any write made through them reaches whatever
     * composition reads the same holders.
     */
    override fun invoke() = cloudProgressConfirm(`$scope`, `$busy$delegate`, `$server`, `$accountKey`, `$id`, `$workspace`, `$updatedAt$delegate`, `$message$delegate`)
}
