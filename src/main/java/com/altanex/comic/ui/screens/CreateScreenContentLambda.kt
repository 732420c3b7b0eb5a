/*
 * Captures the create-screen content settings and callbacks so they can be called as a (Composer,
 * Int) function that forwards them to createScreenContent.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.GenerationSpec

class CreateScreenContentLambda(
    val tabIndex: Int,
    val title: String,
    val onReset: () -> Unit,
    val onChange: (String) -> Unit,
    val mode: CreationMode,
    val enabled: Boolean,
    val onClear: () -> Unit,
    val onSelect: (String) -> Unit,
    val onAction: (Modifier, String) -> Unit,
    val spec: GenerationSpec,
    val showAssets: Boolean,
    val minCount: Int,
    val maxCount: Int,
    val step: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The Composer and Int pass through untouched as the last two arguments, after the fourteen
   * captured fields in declaration order.
   */
  override operator fun invoke(p1: Composer, p2: Int): Unit = createScreenContent(tabIndex, title, onReset, onChange,
      mode, enabled, onClear, onSelect, onAction, spec, showAssets, minCount, maxCount, step, p1, p2)
}
