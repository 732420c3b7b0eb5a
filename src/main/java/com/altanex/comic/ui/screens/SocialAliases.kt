/*
 * Lower-case names for the social design assets in SocialDesignAssets.kt that several screens use.
 */
package com.altanex.comic.ui.screens

internal val socialSheetColor = SocialSheetColor
val socialLikeIcon = SocialLikeIcon
val socialLikedIcon = SocialLikedIcon
val socialSendIcon = SocialSendIcon
val socialDeleteIcon = SocialDeleteIcon
val socialShareIcon = SocialShareIcon
val socialDownloadIcon = SocialDownloadIcon
val socialStarIcon = SocialStarIcon
