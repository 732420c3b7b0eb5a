/*
 * Supplies the body of a lazy list. When invoked with a LazyListScope, it forwards that scope, as
 * the last argument, to cloudGenerationList. Along with it go the tasks array, focus and selection
 * data, layout values, status flags, text and lookup maps. Plain values are fixed for each
 * instance. The MutableState fields, such as promptExpanded, menuOpen, confirmDelete, renameTitle
 * and pendingRemove, are shared holders whose writes outlive a single invocation.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import com.altanex.comic.model.GenerationBatchSummary
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.SingleExportStatus
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject

/**
 * Field order matches cloudGenerationList's parameter order exactly. Adding or reordering a field
 * needs the same change in the call below. Otherwise values of the same type, such as the many
 * Boolean flags, the String-keyed maps or the MutableState<Boolean> holders, could reach the wrong
 * parameter without any compile error.
 */
class CloudGenerationScreensLambda63(
    val `$tasks`: JSONArray,
    val `$selectionMode`: Boolean,
    val `$focusedTask`: JSONObject?,
    val `$focusedAssetId`: String?,
    val `$focusedAssetUri`: String?,
    val `$gridHeight`: Dp,
    val `$hasSelectedAsset`: Boolean,
    val `$prompt`: String,
    val `$promptExpanded$delegate`: MutableState<Boolean>,
    val `$menuOpen$delegate`: MutableState<Boolean>,
    val `$canCancel`: Boolean,
    val `$showParameters$delegate`: MutableState<Boolean>,
    val `$selectedAsset`: LocalAsset?,
    val `$params`: JSONObject,
    val `$exportStatus`: SingleExportStatus?,
    val `$columns`: Int,
    val `$confirmDelete$delegate`: MutableState<Boolean>,
    val `$renameTitle$delegate`: MutableState<String?>,
    val `$isSubmitting`: Boolean,
    val `$isLoading`: Boolean,
    val `$hasMore`: Boolean,
    val `$snapshot`: JSONObject?,
    val `$canRetry`: Boolean,
    val `$error`: String?,
    val `$canCopyFailure`: Boolean,
    val `$copyTextValue`: String,
    val `$copiedFailure$delegate`: MutableState<Boolean>,
    val `$modelNames`: Map<String, String>,
    val `$taskLabels`: Map<String, String>,
    val `$preferredModel$delegate`: MutableState<String>,
    val `$selectedAssetIds`: Set<String>,
    val `$selectionSummary`: GenerationBatchSummary?,
    val `$showBatchDelete`: Boolean,
    val `$historyMeta`: JSONObject,
    val `$batchBusyStats`: Map<String, String>,
    val `$missingAssetsNotice`: String?,
    val `$pendingRemove$delegate`: MutableState<Job?>,
    val `$onCreatePlaceholder`: () -> Unit,
    val `$compactHistory`: Boolean,
    val `$listState`: MutableState<Boolean>,
    val `$onRemove`: () -> Unit,
    val `$onCancel`: () -> Unit,
) : Function1<LazyListScope, Unit> {
    // listState is a MutableState<Boolean> and is passed through as it stands, between
    // compactHistory and onRemove.
    override fun invoke(p1: LazyListScope) = cloudGenerationList(`$tasks`, `$selectionMode`, `$focusedTask`, `$focusedAssetId`, `$focusedAssetUri`, `$gridHeight`, `$hasSelectedAsset`, `$prompt`, `$promptExpanded$delegate`, `$menuOpen$delegate`, `$canCancel`, `$showParameters$delegate`, `$selectedAsset`, `$params`, `$exportStatus`, `$columns`, `$confirmDelete$delegate`, `$renameTitle$delegate`, `$isSubmitting`, `$isLoading`, `$hasMore`, `$snapshot`, `$canRetry`, `$error`, `$canCopyFailure`, `$copyTextValue`, `$copiedFailure$delegate`, `$modelNames`, `$taskLabels`, `$preferredModel$delegate`, `$selectedAssetIds`, `$selectionSummary`, `$showBatchDelete`, `$historyMeta`, `$batchBusyStats`, `$missingAssetsNotice`, `$pendingRemove$delegate`, `$onCreatePlaceholder`, `$compactHistory`, `$listState`, `$onRemove`, `$onCancel`, p1)
}
