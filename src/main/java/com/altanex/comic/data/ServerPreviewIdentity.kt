/*
 * Bundles a server session with its origin, account, epoch and disk partition.
 */
package com.altanex.comic.data

data class ServerPreviewIdentity(
    val session: ServerSession,
    val origin: String,
    val account: String,
    val epoch: Long,
    val diskPartition: String,
)
