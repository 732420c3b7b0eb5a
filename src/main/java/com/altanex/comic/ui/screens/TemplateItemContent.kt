/*
 * Renders saved generation specs as cards inside a lazy list. The extension function feeds each
 * pair's spec to a private card composable, which shows the spec's mode label and prompt and wires
 * one button to both caller callbacks.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkSurface
import com.altanex.comic.ui.theme.PaperWhite

// Saved templates as (id, spec) pairs, keyed by id.
internal fun LazyListScope.myTemplateItems(
    templates: List<Pair<String, GenerationSpec>>,
    onUseSpec: (GenerationSpec) -> Unit,
    onUseTemplate: (String) -> Unit,
) {
    // Ids must be unique, since Compose lazy lists reject duplicate keys. The id is used only for
    // keying and never reaches the card.
    items(templates, key = { it.first }) { (_, spec) ->
        MyTemplateCard(spec, onUseSpec, onUseTemplate)
    }
}

@Composable
private fun MyTemplateCard(spec: GenerationSpec, onUseSpec: (GenerationSpec) -> Unit, onUseTemplate: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().background(InkSurface, RoundedCornerShape(12.dp)).padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("我的模板 · ${spec.mode.label}", color = Cyan)
        // Long prompts are cut to two lines here, but the full prompt is still passed on tap.
        Text(spec.prompt, color = PaperWhite, maxLines = 2)
        ProActionButton("使用此模板", {
            // The spec callback always runs before the string callback, which receives the prompt
            // text rather than an id.
            onUseSpec(spec)
            onUseTemplate(spec.prompt)
        })
    }
}
