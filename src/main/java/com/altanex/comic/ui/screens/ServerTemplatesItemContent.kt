/*
 * Supplies lazy-list item content for server templates: each call takes the template at the given
 * index and shows it inside a ProCard. Every card receives the same onUse callback and the same
 * shared state holders.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.altanex.comic.ui.components.ProCard
import org.json.JSONObject

class ServerTemplatesItemContent(private val items: List<JSONObject>, private val onUse: (JSONObject) -> Unit, private val edit: MutableState<JSONObject?>, private val title: MutableState<String>, private val message: MutableState<String>, private val deleting: MutableState<JSONObject?>, private val busy: MutableState<Boolean>) {
    // Renders one template of the list as a card
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val template: JSONObject = this.items[index]
        ProCard(content = ServerTemplateCardContent(template, this.onUse, this.edit, this.title, this.message, this.deleting, this.busy))
    }
}
