/*
 * Describes one membership feature: a label, an icon and whether it is available.
 */
package com.altanex.comic.ui.screens

data class MembershipFeature(
    val label: String,
    val icon: MembershipFeatureIcon,
    val available: Boolean = true,
)
