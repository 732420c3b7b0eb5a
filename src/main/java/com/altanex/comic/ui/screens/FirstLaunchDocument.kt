/*
 * Names the two documents shown at first launch, each with a display title and text file name.
 */
package com.altanex.comic.ui.screens

internal enum class FirstLaunchDocument(val title: String, val file: String) {
    TERMS("用户协议", "terms.txt"),
    PRIVACY("隐私政策", "privacy.txt")
}
