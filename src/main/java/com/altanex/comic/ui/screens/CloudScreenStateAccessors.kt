/*
 * Provides read and write accessors for the Compose state behind a cloud task presentation, a
 * submit dialog and a progress screen, together with routing helpers that decide which callback a
 * user action reaches and a builder that fills a lazy list with sections. Callers own every
 * MutableState and pass it in, so a setter here changes what any composable reading the same state
 * shows on its next recomposition. An asset action passes through
 * CloudTaskPresentation_withOriginal, which either hands over a local asset at once or asks an
 * optional loader to fetch it by index. CloudTaskPresentation_leave and
 * CloudTaskPresentation_lambda_260_lambda_259 share one Boolean state: the first sets it instead
 * of leaving, and the second clears it before leaving.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.GenerationBatchSummary
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.LanhuGlyph
import com.altanex.comic.ui.components.SingleExportStatus
import com.altanex.comic.ui.components.designInsetGlassEdge
import com.altanex.comic.ui.theme.paperWhite
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each getter and setter pair wraps a single MutableState, so a write through a setter is seen by
 * every reader of that same state.
 */
private fun CloudTaskPresentation_lambda_185(state: MutableState<String>): String = state.value

internal fun CloudTaskPresentation_lambda_186(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun CloudTaskPresentation_lambda_188(state: MutableState<Boolean>): Boolean = state.value

internal fun CloudTaskPresentation_lambda_189(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun CloudTaskPresentation_lambda_191(state: MutableState<Boolean>): Boolean = state.value

internal fun CloudTaskPresentation_lambda_192(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun CloudTaskPresentation_lambda_194(state: MutableState<Boolean>): Boolean = state.value

internal fun CloudTaskPresentation_lambda_195(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * In these LocalAsset holders, null means that no asset is held.
 */
private fun CloudTaskPresentation_lambda_197(state: MutableState<LocalAsset?>): LocalAsset? = state.value

private fun CloudTaskPresentation_lambda_198(state: MutableState<LocalAsset?>, asset: LocalAsset?) {
    state.value = asset
}

private fun CloudTaskPresentation_lambda_200(state: MutableState<Boolean>): Boolean = state.value

internal fun CloudTaskPresentation_lambda_201(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun CloudTaskPresentation_lambda_204(state: MutableState<Boolean>): Boolean = state.value

private fun CloudTaskPresentation_lambda_205(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun CloudTaskPresentation_lambda_207(state: MutableState<SingleExportStatus>): SingleExportStatus =
    state.value

internal fun CloudTaskPresentation_lambda_208(state: MutableState<SingleExportStatus>, status: SingleExportStatus) {
    state.value = status
}

internal fun CloudTaskPresentation_lambda_211(state: MutableState<Boolean>): Boolean = state.value

internal fun CloudTaskPresentation_lambda_212(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun CloudTaskPresentation_lambda_214(state: MutableState<LocalAsset?>): LocalAsset? = state.value

internal fun CloudTaskPresentation_lambda_215(state: MutableState<LocalAsset?>, asset: LocalAsset?) {
    state.value = asset
}

/**
 * The Float state is held as a plain value.
 */
private fun CloudTaskPresentation_lambda_217(state: MutableState<Float>): Float = state.value

internal fun CloudTaskPresentation_lambda_218(state: MutableState<Float>, f: Float) {
    state.value = f
}

/**
 * Delivers an asset to function1 in one of two ways. When asset is non-null and z is true,
 * function1 gets it directly. Otherwise, if z or z1 is true and a loader is given, the loader
 * receives i and function1 so that it can supply the asset later. For example, asset null, z true
 * and loader present leads to function(i, function1). If z and z1 are both false, nothing is
 * called.
 */
private fun CloudTaskPresentation_withOriginal(
    asset: LocalAsset?,
    z: Boolean,
    z1: Boolean,
    function: ((Int, (LocalAsset) -> Unit) -> Unit)?,
    i: Int,
    function1: (LocalAsset) -> Unit,
) {
    if (asset != null && z) {
        function1(asset)
    } else if ((z || z1) && function != null) {
        function(i, function1)
    }
}

/**
 * When z is true, leaving is replaced by raising the flag in state, and function does not run.
 * CloudTaskPresentation_lambda_260_lambda_259 later lowers the flag and runs the exit.
 */
private fun CloudTaskPresentation_leave(z: Boolean, function: () -> Unit, state: MutableState<Boolean>) {
    if (z) {
        CloudTaskPresentation_lambda_205(state, true)
    } else {
        function()
    }
}

/**
 * Adds list items in a fixed order, so the order of these calls is the on-screen order. Section 1
 * is always added. The other sections depend on the array, the object and the strings passed in.
 */
private fun CloudTaskPresentation_lambda_254_lambda_242_lambda_241(
    array: JSONArray,
    z: Boolean,
    `object`: JSONObject?,
    s: String?,
    s1: String,
    f: Float,
    z1: Boolean,
    s2: String,
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    z2: Boolean,
    state2: MutableState<Boolean>,
    asset: LocalAsset?,
    object1: JSONObject?,
    status: SingleExportStatus,
    i: Int,
    state3: MutableState<Boolean>,
    state4: MutableState<Boolean>,
    z3: Boolean,
    z4: Boolean,
    z5: Boolean,
    object2: JSONObject?,
    z6: Boolean,
    s3: String,
    z7: Boolean,
    s4: String,
    state5: MutableState<String>,
    map: Map<String, Any>,
    map1: Map<String, Any>,
    state6: MutableState<Boolean>,
    set: Set<String>,
    summary: GenerationBatchSummary,
    z8: Boolean,
    object3: JSONObject?,
    map2: Map<String, Any>,
    s5: String,
    state7: MutableState<Boolean>,
    function: () -> Unit,
    z9: Boolean,
    state8: MutableState<Boolean>,
    function1: () -> Unit,
    function2: () -> Unit,
    lazyColumn: LazyListScope,
) {
    lazyColumn.item {
        CloudTaskPresentationSection1(f, z1, s2, state, state1, z2, state2, asset, object1, status, z, i, array,
            state3, state4, z3, `object`, z4, z5, object2, z6, s3, z7, s4, state5)
    }
    // Section 2 needs at least one array entry, and it is left out whenever z is true.
    if (array.length() > 0 && !z) {
        lazyColumn.item {
            CloudTaskPresentationSection2(array, map, map1, i, state6, set, state3)
        }
    }
    if (`object` != null) {
        lazyColumn.item {
            CloudTaskPresentationSection3(summary, z8, `object`, z7, object3, map2, s5, state7, function, z5, z9,
                object1, s4, state8)
        }
    }
    // A null or whitespace-only s adds no item.
    if (s != null && !s.isBlank()) {
        lazyColumn.item {
            CloudTaskPresentationSection4(s, z2, function1)
        }
    }
    if (!s1.isBlank()) {
        lazyColumn.item {
            CloudTaskPresentationSection5(s1)
        }
    }
    // Section 6 appears when object is missing or s1 has text. For example, a present object with
    // a blank s1 leaves it out, while a null object shows it whatever s1 holds.
    if (`object` == null || !s1.isBlank()) {
        lazyColumn.item {
            CloudTaskPresentationSection6(z2, function2)
        }
    }
}

private fun CloudTaskPresentation_lambda_254_lambda_253_lambda_244_lambda_243(function: (Int) -> Unit, i: Int) {
    function(i)
}

/**
 * Only reorders its arguments so that the callback comes last, as
 * CloudTaskPresentation_withOriginal expects.
 */
private fun CloudTaskPresentation_lambda_254_lambda_253_lambda_246_lambda_245(
    function: (LocalAsset) -> Unit,
    asset: LocalAsset?,
    z: Boolean,
    z1: Boolean,
    function1: ((Int, (LocalAsset) -> Unit) -> Unit)?,
    i: Int,
) {
    CloudTaskPresentation_withOriginal(asset, z, z1, function1, i, function)
}

/**
 * Chooses one of three paths. If a String callback is given, the asset is resolved through
 * CloudTaskPresentation_withOriginal and only its id is passed on. Otherwise, a true z raises the
 * flag through CloudTaskPresentation_lambda_212. Otherwise, function1 receives the index. On the
 * first path nothing runs when CloudTaskPresentation_withOriginal takes neither branch.
 */
private fun CloudTaskPresentation_lambda_254_lambda_253_lambda_252_lambda_251(
    function: ((Int) -> Unit)?,
    z: Boolean,
    function1: (Int) -> Unit,
    i: Int,
    asset: LocalAsset?,
    z1: Boolean,
    z2: Boolean,
    function2: ((Int, (LocalAsset) -> Unit) -> Unit)?,
    state: MutableState<Boolean>,
) {
    if (function != null) {
        CloudTaskPresentation_withOriginal(asset, z1, z2, function2, i) {
            function(it.id)
        }
    } else if (z) {
        CloudTaskPresentation_lambda_212(state, true)
    } else {
        function1(i)
    }
}

/**
 * The flag is lowered before function runs, so state is already false by the time the exit
 * callback executes.
 */
private fun CloudTaskPresentation_lambda_260_lambda_259(function: () -> Unit, state: MutableState<Boolean>) {
    CloudTaskPresentation_lambda_205(state, false)
    function()
}

@Composable
internal fun CloudBottomTile(s: String, vector: ImageVector, modifier: Modifier, function: () -> Unit) {
    Column(
        modifier = modifier
            .heightIn(min = 85.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(4279505943L))
            .designInsetGlassEdge()
            .border(0.5.dp, Color.White.copy(alpha = 0.28f), RoundedCornerShape(10.dp))
            .clickable(onClick = function),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The tile label selects the glyph.
        val icon = if (s == "重新编辑") "edit"
        else if (s == "继续创作") "continue" else "library"
        // Any label other than the two matched strings falls back to the library glyph.
        LanhuGlyph(icon, paperWhite, Modifier.size(25.dp))
        Spacer(Modifier.height(9.dp))
        Text(text = s, color = paperWhite, fontSize = 13.sp)
    }
}

/**
 * These setters only write. The dialog keeps text fields and an optional JSONObject as separate
 * states, and each one is replaced whole.
 */
private fun CloudSubmitDialog_lambda_18(state: MutableState<String>, s: String) {
    state.value = s
}

private fun CloudSubmitDialog_lambda_22(state: MutableState<String>, s: String) {
    state.value = s
}

private fun CloudSubmitDialog_lambda_25(state: MutableState<JSONObject?>, `object`: JSONObject?) {
    state.value = `object`
}

private fun CloudSubmitDialog_lambda_31(state: MutableState<String>, s: String) {
    state.value = s
}

private fun CloudSubmitDialog_lambda_34(state: MutableState<String>, s: String) {
    state.value = s
}

private fun CloudSubmitDialog_lambda_46(state: MutableState<String>, s: String) {
    state.value = s
}

private fun CloudSubmitDialog_lambda_50(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Replaces the whole string held by the pending submission dialog state.
 */
internal fun PendingCloudSubmissionDialog_lambda_64(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * The progress screen setters follow the same replace-the-value pattern.
 */
internal fun CloudProgressScreen_lambda_104(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Holding a lambda in state lets later code invoke whichever action was assigned most recently.
 */
private fun CloudProgressScreen_lambda_107(state: MutableState<() -> Unit>, function: () -> Unit) {
    state.value = function
}

private fun CloudProgressScreen_lambda_110(state: MutableState<JSONObject?>, `object`: JSONObject?) {
    state.value = `object`
}

internal fun CloudProgressScreen_lambda_113(state: MutableState<String>, s: String) {
    state.value = s
}

private fun CloudProgressScreen_lambda_116(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * MutableIntState is written through intValue, which stores a primitive Int without boxing.
 */
internal fun CloudProgressScreen_lambda_122(state: MutableIntState, i: Int) {
    state.intValue = i
}
