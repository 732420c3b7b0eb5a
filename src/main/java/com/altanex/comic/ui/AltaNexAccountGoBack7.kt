/*
 * Stores a string-list state, three nullable-string states and a Destination state, then calls
 * altaNexAccountGoBack with them whenever this Function0 is invoked.
 */
package com.altanex.comic.ui

private class AltaNexAccountGoBack7(
    private val altaNexAccountGoBackArg1: androidx.compose.runtime.MutableState<List<String>>,
    private val altaNexAccountGoBackArg2: androidx.compose.runtime.MutableState<String?>,
    private val altaNexAccountGoBackArg3: androidx.compose.runtime.MutableState<String?>,
    private val altaNexAccountGoBackArg4: androidx.compose.runtime.MutableState<String?>,
    private val altaNexAccountGoBackArg5: androidx.compose.runtime.MutableState<Destination>,
) : Function0<Unit> {
    /**
     * The holders are forwarded directly, with no check or transformation, so any null held in the
     * string states reaches altaNexAccountGoBack as is.
     */
    override fun invoke() = altaNexAccountGoBack(altaNexAccountGoBackArg1, altaNexAccountGoBackArg2, altaNexAccountGoBackArg3, altaNexAccountGoBackArg4, altaNexAccountGoBackArg5)
}
