/*
 * Pairs a favorite's key with an optional local asset and an optional cloud JSON object; either
 * may be null.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.model.LocalAsset
import org.json.JSONObject

data class FavoriteAssetEntry(
    val key: String,
    val local: LocalAsset?,
    val cloud: JSONObject?
)
