package com.altanex.comic.ui.screens

data class LikeNoticePaging(
    val requestedPage: Int = 1,
    val loadedPage: Int = 0,
) {
    /**
     * Marks the requested page as loaded.
     */
    fun completed(): LikeNoticePaging = copy(loadedPage = requestedPage)

    /**
     * Asks for the page after the last loaded one, so repeat calls before completed() request the
     * same page.
     */
    fun next(): LikeNoticePaging = copy(requestedPage = loadedPage + 1)
}
