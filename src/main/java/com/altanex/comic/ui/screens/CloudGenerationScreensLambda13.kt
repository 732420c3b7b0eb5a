/*
 * Holds every value one cloud generation screen entry needs. When invoked with the Composer and
 * its int argument, it passes those values unchanged, in declared order, to
 * cloudGenerationScreenContent, followed by the two arguments. Callers build it once with the
 * captured task, callbacks and layout numbers. Compose can then call it as a composable body of
 * the shape (Composer, Int) -> Unit.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composer
import com.altanex.comic.ui.components.SingleExportStatus
import org.json.JSONObject

class CloudGenerationScreensLambda13(
    val `$task`: JSONObject,
    val `$id`: String,
    val `$modelNames`: Map<String, String>,
    val `$selected`: Boolean,
    val `$title`: String,
    val `$onCancel`: () -> Unit,
    val `$onRetry`: () -> Unit,
    val `$onDelete`: () -> Unit,
    val `$onOpen`: () -> Unit,
    val `$onSelect`: ((String) -> Unit)?,
    val `$onRename`: (String) -> Unit,
    val `$onCopy`: () -> Unit,
    val `$onSave`: () -> Unit,
    val `$onShare`: () -> Unit,
    val `$onPrompt`: ((String) -> Unit)?,
    val `$onSeed`: ((Long) -> Unit)?,
    val `$onSize`: ((Pair<Int, Int>) -> Unit)?,
    val `$exportStatus`: SingleExportStatus?,
    val `$busy`: Boolean,
    val `$parameters`: Map<String, String>,
    val `$models`: Map<String, String>,
    val `$labels`: Map<String, String>,
    val `$selectedIds`: Set<String>,
    val `$onDismiss`: () -> Unit,
    val `$onItem`: (JSONObject, List<JSONObject>) -> Unit,
    val `$isLoading`: Boolean,
    val `$hasMore`: Boolean,
    val `$columns`: Int,
    val `$spacing`: Int,
    val `$padding`: Int,
    val `$count`: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Nothing is stored between calls. Each invocation reads the same constructor values, so
     * different values need a new instance.
     */
    override fun invoke(p1: Composer, p2: Int) = cloudGenerationScreenContent(`$task`, `$id`, `$modelNames`, `$selected`, `$title`, `$onCancel`, `$onRetry`, `$onDelete`, `$onOpen`, `$onSelect`, `$onRename`, `$onCopy`, `$onSave`, `$onShare`, `$onPrompt`, `$onSeed`, `$onSize`, `$exportStatus`, `$busy`, `$parameters`, `$models`, `$labels`, `$selectedIds`, `$onDismiss`, `$onItem`, `$isLoading`, `$hasMore`, `$columns`, `$spacing`, `$padding`, `$count`, p1, p2)
}
