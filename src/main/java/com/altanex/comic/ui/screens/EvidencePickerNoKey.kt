/*
 * Supplies a key or content-type function that ignores its item and always returns null.
 */
package com.altanex.comic.ui.screens

private fun EvidencePickerNoKey(item: Any?): Nothing? = null
