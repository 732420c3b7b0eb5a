/*
 * Builds the phone-number row; unlike the profile rows it does not touch editor state but passes a
 * fixed action name to the security callback.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.altanex.comic.model.VirtualSession

@Composable
fun LazyItemScope.PhoneRowItem(
    session: VirtualSession,
    onSecurityAction: (String) -> Unit,
) {
    // Remembered per callback so the row gets a stable click lambda.
    val changePhone = remember(onSecurityAction) { { onSecurityAction("更换手机号") } }
    ProfileSettingRow(
        label = "手机号码",
        onClick = changePhone,
    ) {
        PhoneValue(session)
    }
}
