/*
 * Pairs a title and wait text with a status, defaulting to GENERATING.
 */
package com.altanex.comic.ui.screens

data class GenerationProgress(val title: String, val waitText: String, val status: GenerationStatus = GenerationStatus.GENERATING)
