/*
 * Adapts cloudHistoryPick to a one-argument callback. The caller supplies only an index, and the
 * captured result callback, scope, server session, account key, workspace, context and state
 * holders are added around it.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class CloudGenerationScreensLambda54(
    val `$onResult`: Function1<GenerationResult?, Unit>,
    val `$scope`: CoroutineScope,
    val `$busy$delegate`: MutableState<Boolean>,
    val `$templateSaved$delegate`: MutableState<Boolean>,
    val `$message$delegate`: MutableState<String>,
    val `$task$delegate`: MutableState<JSONObject?>,
    val `$server`: ServerSession,
    val `$accountKey`: String,
    val `$workspace`: LocalWorkspace,
    val `$updatedAt$delegate`: MutableIntState,
    val `$context`: Context,
) : Function1<Int, Unit> {
    /**
     * The index goes last and is not checked here, so its valid range is whatever cloudHistoryPick
     * accepts.
     */
    override fun invoke(index: Int) = cloudHistoryPick(`$onResult`, `$scope`, `$busy$delegate`, `$templateSaved$delegate`, `$message$delegate`, `$task$delegate`, `$server`, `$accountKey`, `$workspace`, `$updatedAt$delegate`, `$context`, index)
}
