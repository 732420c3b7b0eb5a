/*
 * Another no-argument adapter that calls altaNexAccountGoBack with the same five kinds of state
 * holder: a string list, three nullable strings and a Destination.
 */
package com.altanex.comic.ui

private class AltaNexAccountGoBack3(
    private val altaNexAccountGoBackArg1: androidx.compose.runtime.MutableState<List<String>>,
    private val altaNexAccountGoBackArg2: androidx.compose.runtime.MutableState<String?>,
    private val altaNexAccountGoBackArg3: androidx.compose.runtime.MutableState<String?>,
    private val altaNexAccountGoBackArg4: androidx.compose.runtime.MutableState<String?>,
    private val altaNexAccountGoBackArg5: androidx.compose.runtime.MutableState<Destination>,
) : Function0<Unit> {
    /**
     * The result type is Unit through Function0<Unit>, so callers get no value back and can
     * observe effects only through the shared state holders.
     */
    override fun invoke() = altaNexAccountGoBack(altaNexAccountGoBackArg1, altaNexAccountGoBackArg2, altaNexAccountGoBackArg3, altaNexAccountGoBackArg4, altaNexAccountGoBackArg5)
}
