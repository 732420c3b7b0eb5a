/*
 * Adapts openCreation into a one-argument (JSONObject) -> Unit. Ten MutableState holders are
 * captured at construction, and the JSONObject from each call is appended last. The leading 1 is
 * the arity and must stay equal to invoke's single parameter. The target receives the holders, not
 * copies of their values, so it reads and writes current state.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.MutableState
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.MainTab
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import org.json.JSONObject

// Function reference to the openCreation callback of AltaNexAccountApp.
internal class OpenCreationAction19(
    private val destination: MutableState<Destination>,
    private val currentTab: MutableState<MainTab>,
    private val serverWorkId: MutableState<String?>,
    private val serverCreatorId: MutableState<String?>,
    private val communityWorkEntry: MutableState<String?>,
    private val backStack: MutableState<List<String>>,
    private val creationOrigin: MutableState<String?>,
    private val selectedSpecJson: MutableState<String?>,
    private val selectedCreationMode: MutableState<CreationMode?>,
    private val selectedTemplatePrompt: MutableState<String?>
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "openCreation",
    "AltaNexAccountApp\$openCreation(Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lorg/json/JSONObject;)V",
    0
), (JSONObject) -> Any? {
    /**
     * The captured holders go in constructor order, with creation last. Four fields are
     * MutableState<String?> and two are MutableState<String>. Reordering within those groups still
     * compiles but routes values into the wrong state; the compiler only catches a move between
     * different types.
     */
    override fun invoke(creation: JSONObject) =
        altaNexAccountOpenCreation(destination, currentTab, serverWorkId, serverCreatorId, communityWorkEntry, backStack, creationOrigin, selectedSpecJson, selectedCreationMode, selectedTemplatePrompt, creation)
}
