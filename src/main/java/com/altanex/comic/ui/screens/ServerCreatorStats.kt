/*
 * Shows the "scope" text from the sharing JSON's stats object in small dim type. A missing stats
 * object or scope shows an empty string.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.dimWhite
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ServerCreatorStats(sharing: MutableState<JSONObject?>) =
    Text(sharing.value?.optJSONObject("stats")?.optString("scope").orEmpty(), color = dimWhite, fontSize = 10.sp, lineHeight = 15.sp)
