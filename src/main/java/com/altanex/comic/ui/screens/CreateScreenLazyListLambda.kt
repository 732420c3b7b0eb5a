/*
 * Packs the create-screen state and settings into one object that can be passed wherever a
 * LazyListScope.() -> Unit builder is expected. Construction captures the values, and each invoke
 * hands them unchanged and in fixed order to createScreenItems, along with the scope it is given.
 * The MutableState and MutableIntState fields are shared holders, so writes through them reach
 * anyone holding the same instances. The plain Boolean, Int, String and list fields stay fixed
 * once constructed.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.model.ArkAssetReference
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.ImageModelCapability

/**
 * Field order matches the argument order used in invoke. Adding or reordering a field means
 * editing that call too, and because many neighbouring fields share a type, a swap would still
 * compile.
 */
class CreateScreenLazyListLambda(
    val supportsVideoAssetLibrary: Boolean,
    val assetReferences: List<ArkAssetReference>,
    val prompt: MutableState<String>,
    val assetError: String?,
    val references: List<String>,
    val mode: MutableState<CreationMode>,
    val videoRefs: MutableState<List<String>>,
    val imageRefs: MutableState<List<String>>,
    val imageAssetRows: MutableState<String>,
    val videoAssetRows: MutableState<String>,
    val textVideoAssetRows: MutableState<String>,
    val sampleIndex: MutableIntState,
    val style: MutableState<String>,
    val showHints: Boolean,
    val columns: Int,
    val showCamera: MutableState<Boolean>,
    val sampleSelection: MutableState<String>,
    val templateTitle: MutableState<String>,
    val negativePrompt: MutableState<String>,
    val sampleTitle: MutableState<String>,
    val capability: ImageModelCapability,
    val selectedIndex: MutableIntState,
    val selectedImage: MutableState<String>,
    val isLoading: Boolean,
    val count: Int,
    val maxCount: Int,
    val isEditing: Boolean,
    val isRetry: Boolean,
    val message: String?,
    val errorState: MutableState<String?>,
    val sampleList: List<String>,
    val sampleTitles: List<String>,
    val generating: MutableState<Boolean>,
    val resultState: MutableState<String?>,
    val progress: MutableState<Float?>,
    val history: MutableState<List<String>>,
    val spec: GenerationSpec?,
    val isPreview: Boolean,
    val draftState: MutableState<String>,
    val draftIndex: Int,
    val draftText: String,
    val draftLength: Int,
    val resultText: String,
    val isDirty: Boolean,
    val hint: String?,
    val hintState: MutableState<String?>,
    val hintIndex: MutableIntState,
) : kotlin.jvm.functions.Function1<androidx.compose.foundation.lazy.LazyListScope, kotlin.Unit> {
  // Every call forwards the same captured references, so calls differ only in the scope, which
  // goes in as the final argument.
  override operator fun invoke(p1: LazyListScope): Unit = createScreenItems(supportsVideoAssetLibrary, assetReferences,
      prompt, assetError, references, mode, videoRefs, imageRefs, imageAssetRows, videoAssetRows, textVideoAssetRows,
      sampleIndex, style, showHints, columns, showCamera, sampleSelection, templateTitle, negativePrompt,
      sampleTitle, capability, selectedIndex, selectedImage, isLoading, count, maxCount, isEditing, isRetry, message,
      errorState, sampleList, sampleTitles, generating, resultState, progress, history, spec, isPreview, draftState,
      draftIndex, draftText, draftLength, resultText, isDirty, hint, hintState, hintIndex, p1)
}
