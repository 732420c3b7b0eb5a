/*
 * Picks the message to show when a creator profile list is empty. The choices are a hidden
 * profile, a likes list the author has not made public, or no public works.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ServerCreatorEmptyState(
    own: Boolean,
    u: JSONObject,
    tab: MutableState<String>,
    sharing: MutableState<JSONObject?>
) = SocialEmptyState(
    Modifier.fillMaxWidth().padding(top = 40.dp),
    if (!own && !u.optBoolean("public_profile")) {
        "对方未公开主页"
    } else if (tab.value == "喜欢" && !own && sharing.value?.optBoolean("publicLikes") != true) {
        "作者尚未公开喜欢列表"
    } else {
        "暂无公开作品"
    }
)
