/*
 * Holds every argument that virtualFlowScreenContent needs, so the screen content can be run later
 * as a Composer-and-Int callback. invoke passes the captured values on in a fixed order, including
 * the three stored change masks.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composer
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.VirtualSession

internal class VirtualFlowScreensLambda16(
    private val title: String,
    private val onBack: () -> Unit,
    private val onSearch: (String) -> Unit,
    private val onSort: (String) -> Unit,
    private val onRecharge: () -> Unit,
    private val onTask: (String?) -> Unit,
    private val onRefresh: () -> Unit,
    private val onItem: (Comic) -> Unit,
    private val onDelete: (Comic) -> Unit,
    private val session: VirtualSession,
    private val workspace: LocalWorkspace,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changedFlag: Int) {
        // The changedFlag given by the caller is ignored. The masks captured at construction go to
        // virtualFlowScreenContent instead.
        virtualFlowScreenContent(title, onBack, onSearch, onSort, onRecharge, onTask, onRefresh, onItem, onDelete, session, workspace, composer, changed, changed1, changed2)
    }
}
