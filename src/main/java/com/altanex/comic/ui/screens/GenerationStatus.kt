/*
 * Lists three progress states: generating, syncing and awaiting manual review.
 */
package com.altanex.comic.ui.screens

enum class GenerationStatus { GENERATING, SYNCING, MANUAL_REVIEW }
