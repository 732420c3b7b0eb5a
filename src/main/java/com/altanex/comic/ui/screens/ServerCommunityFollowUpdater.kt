/*
 * Sets the following flag on the feed row with the given id by updating that row's JSON through
 * the pager.
 */
package com.altanex.comic.ui.screens

private class ServerCommunityFollowUpdater(
    private val feedPager: ServerPagedRows,
) : Function2<String, Boolean, Unit> {
    override fun invoke(id: String, following: Boolean) {
        feedPager.updateRow(id) { it.put("following", following) }
    }
}
