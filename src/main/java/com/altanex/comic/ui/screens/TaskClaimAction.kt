/*
 * Acts as a click handler. invoke either claims the reward, opens creation, or does nothing, based
 * only on the task and flags passed in.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

// Claims the task reward when possible; otherwise opens creation unless the task is already complete.
internal class TaskClaimAction(
    private val task: TaskItem,
    private val canClaim: Boolean,
    private val onClaim: (Int) -> Unit,
    private val onCreate: () -> Unit,
    private val claimedShare: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (canClaim) {
            claimedShare.value = true
            onClaim(task.reward)
        } else if (task.progress != "1/1") {
            onCreate()
        }
    }
}
