/*
 * Calls onCreator with the captured id when invoked.
 */
package com.altanex.comic.ui.screens

internal class ServerConnectionsCreateAction(
    private val onCreator: (String) -> Unit,
    private val id: String?
) : () -> Unit {
    /**
     * A null id throws NullPointerException here before onCreator runs.
     */
    override fun invoke() = onCreator(id!!)
}
