/*
 * Names the screen, main tab and record that an account flow opens.
 */
package com.altanex.comic.ui

import com.altanex.comic.model.MainTab

data class AccountEntry(
    val destination: Destination = Destination.MAIN,
    val tab: MainTab = MainTab.HOME,
    val recordId: String = "",
)
