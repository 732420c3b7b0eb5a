/*
 * Captures five Compose state holders once and calls altaNexAccountGoBack with all of them on
 * every invocation, without taking arguments of its own.
 */
package com.altanex.comic.ui

private class AltaNexAccountGoBack8(
    private val altaNexAccountGoBackArg1: androidx.compose.runtime.MutableState<List<String>>,
    private val altaNexAccountGoBackArg2: androidx.compose.runtime.MutableState<String?>,
    private val altaNexAccountGoBackArg3: androidx.compose.runtime.MutableState<String?>,
    private val altaNexAccountGoBackArg4: androidx.compose.runtime.MutableState<String?>,
    private val altaNexAccountGoBackArg5: androidx.compose.runtime.MutableState<Destination>,
) : Function0<Unit> {
    /**
     * The constructor fixes which holders are used, so changing which state this callback affects
     * means building a new instance rather than changing this one.
     */
    override fun invoke() = altaNexAccountGoBack(altaNexAccountGoBackArg1, altaNexAccountGoBackArg2, altaNexAccountGoBackArg3, altaNexAccountGoBackArg4, altaNexAccountGoBackArg5)
}
