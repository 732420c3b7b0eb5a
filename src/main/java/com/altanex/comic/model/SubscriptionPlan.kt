/*
 * Holds the display data for one subscription offer; every field except title is optional.
 */
package com.altanex.comic.model

data class SubscriptionPlan(
    val title: String,
    val price: String?,
    val originalPrice: String?,
    val monthlyCredits: Int?,
    val unitPrice: String?,
    val generationSummary: String? = null,
    val badge: String? = null,
)
