/*
 * Ties temporary download cleanup to leaving composition: dispose hands the shared file set and
 * context to clearDownloads.
 */
package com.altanex.comic.ui.screens

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

/** 创作库页面的释放回调，负责清理下载的临时文件。 */
private class ClearDownloadsEffect(
  private val temporaryFiles: MutableSet<String>,
  private val context: Context,
) : DisposableEffectResult {
  /** 离开组合时清理临时下载文件。 */
  override fun dispose() {
    clearDownloads(temporaryFiles, context)
  }
}
