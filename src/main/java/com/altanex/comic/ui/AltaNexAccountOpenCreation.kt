/*
 * Adapts a callback that receives a JSONObject into a call to altaNexAccountOpenCreation. Ten
 * state holders are fixed when it is built: a Destination, a MainTab, six nullable strings, a
 * string list and a nullable CreationMode. The JSON object supplied on each call is added to them.
 */
package com.altanex.comic.ui

import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.MainTab
import org.json.JSONObject

/**
 * The fields are private vals set once, so one instance can be created and reused while the states
 * inside the holders keep changing.
 */
private class AltaNexAccountOpenCreation(
    private val altaNexAccountOpenCreationArg1: androidx.compose.runtime.MutableState<Destination>,
    private val altaNexAccountOpenCreationArg2: androidx.compose.runtime.MutableState<MainTab>,
    private val altaNexAccountOpenCreationArg3: androidx.compose.runtime.MutableState<String?>,
    private val altaNexAccountOpenCreationArg4: androidx.compose.runtime.MutableState<String?>,
    private val altaNexAccountOpenCreationArg5: androidx.compose.runtime.MutableState<String?>,
    private val altaNexAccountOpenCreationArg6: androidx.compose.runtime.MutableState<List<String>>,
    private val altaNexAccountOpenCreationArg7: androidx.compose.runtime.MutableState<String?>,
    private val altaNexAccountOpenCreationArg8: androidx.compose.runtime.MutableState<String?>,
    private val altaNexAccountOpenCreationArg9: androidx.compose.runtime.MutableState<CreationMode?>,
    private val altaNexAccountOpenCreationArg10: androidx.compose.runtime.MutableState<String?>,
) : Function1<JSONObject, Unit> {
    /**
     * p1 is appended after all ten holders. Arguments 3–5, 7, 8 and 10 share the type
     * MutableState<String?>, so their order here must match the target's parameters exactly,
     * because the compiler cannot catch a swap.
     */
    override fun invoke(p1: JSONObject) = altaNexAccountOpenCreation(altaNexAccountOpenCreationArg1, altaNexAccountOpenCreationArg2, altaNexAccountOpenCreationArg3, altaNexAccountOpenCreationArg4, altaNexAccountOpenCreationArg5, altaNexAccountOpenCreationArg6, altaNexAccountOpenCreationArg7, altaNexAccountOpenCreationArg8, altaNexAccountOpenCreationArg9, altaNexAccountOpenCreationArg10, p1)
}
