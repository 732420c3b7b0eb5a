/*
 * The progress line a running generation task shows: its title, what the user may do while it
 * waits, and its status (generating, syncing its outputs, or held for manual review).
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

/**
 * The progress of a RUNNING [task] (read with [generationStatus]), remembered per task row; null
 * for no task or one in any other state, where callers show their own state text.
 */
@Composable
internal fun rememberGenerationProgress(task: JSONObject?): GenerationProgress? = remember(task) {
    if (task == null || task.optString("state") != "RUNNING") return@remember null
    val video = task.optString("mode").endsWith("VIDEO")
    when (generationStatus(task)) {
        GenerationStatus.MANUAL_REVIEW -> GenerationProgress("人工审核中", "审核通过后结果会出现在创作库", GenerationStatus.MANUAL_REVIEW)
        GenerationStatus.SYNCING -> GenerationProgress("正在同步结果…", "可离开页面，后台将继续同步", GenerationStatus.SYNCING)
        GenerationStatus.GENERATING -> GenerationProgress(if (video) "视频生成中…" else "图片生成中…", "可离开页面，后台将继续生成")
    }
}
