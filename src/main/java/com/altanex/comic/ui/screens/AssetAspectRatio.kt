/*
 * The displayed aspect ratio of a local asset, measured off the main thread; 1 until known.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.altanex.comic.model.LocalAsset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun assetAspectRatio(asset: LocalAsset): Float {
    val context = LocalContext.current
    val key = asset.uri
    val ratio = remember(key) { mutableFloatStateOf(1f) }
    LaunchedEffect(key) { ratio.floatValue = withContext(Dispatchers.IO) { loadAssetAspectRatio(asset, context) } }
    return ratio.floatValue
}
