/*
 * One selectable prompt reference: alias, display name, identity with repeat count, and source.
 */
package com.altanex.comic.model

data class VideoPromptReference(
    val alias: String,
    val name: String,
    internal val identity: String,
    internal val occurrence: Int,
    val localUri: String? = null,
    val arkAsset: ArkAssetReference? = null,
)
