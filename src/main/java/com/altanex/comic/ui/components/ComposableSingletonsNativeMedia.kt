/*
 * Holds composable lambdas for the native-media UI that are built once, when the object is first
 * accessed, and then shared by every caller. Five are wrapped by composableLambdaInstance with a
 * fixed integer key and tracking off, then cast to the function shape their callers invoke. One
 * takes a RowScope, three take a SliderState, and one takes only the Composer and flags.
 */
package com.altanex.comic.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.ui.theme.mutedWhite

/**
 * The opt-in is needed because SliderState is an experimental Material 3 type, and the suppression
 * covers the unchecked casts below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$NativeMediaKt` {

    /**
     * In each function type, the Int after the Composer is the Compose change-flags value.
     */
    val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1018693335, false, `ComposableSingletons$NativeMediaKt$1`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    val lambda_2: Function3<SliderState, Composer, Int, Unit> = composableLambdaInstance(
        1319779467, false, `ComposableSingletons$NativeMediaKt$2`.INSTANCE
    ) as Function3<SliderState, Composer, Int, Unit>

    val lambda_3: Function3<SliderState, Composer, Int, Unit> = composableLambdaInstance(
        -485723828, false, `ComposableSingletons$NativeMediaKt$3`.INSTANCE
    ) as Function3<SliderState, Composer, Int, Unit>

    val lambda_4: Function3<SliderState, Composer, Int, Unit> = composableLambdaInstance(
        -1903851645, false, `ComposableSingletons$NativeMediaKt$4`.INSTANCE
    ) as Function3<SliderState, Composer, Int, Unit>

    val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -659967937, false, `ComposableSingletons$NativeMediaKt$5`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    // Close icon of the download panel.
    val lambda_6: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "关闭下载",
            modifier = Modifier.size(18.dp),
            tint = mutedWhite,
        )
    }
}
