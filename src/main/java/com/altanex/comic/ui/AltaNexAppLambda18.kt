/*
 * Bundles five Compose state holders into a no-argument callback that passes them to altaNexApp
 * whenever it runs, so the call sees their values at that moment.
 */
package com.altanex.comic.ui

private class AltaNexAppLambda18(
    private val altaNexAppLambdaArg1: androidx.compose.runtime.MutableState<String?>,
    private val altaNexAppLambdaArg2: androidx.compose.runtime.MutableState<String?>,
    private val altaNexAppLambdaArg3: androidx.compose.runtime.MutableState<String?>,
    private val altaNexAppLambdaArg4: androidx.compose.runtime.MutableState<String?>,
    private val altaNexAppLambdaArg5: androidx.compose.runtime.MutableState<Destination>,
) : Function0<Unit> {
    /**
     * The arguments go out in constructor order, and four share the type MutableState<String?>, so
     * swapping two of them still compiles but hands over the wrong holder.
     */
    override fun invoke() = altaNexApp(altaNexAppLambdaArg1, altaNexAppLambdaArg2, altaNexAppLambdaArg3, altaNexAppLambdaArg4, altaNexAppLambdaArg5)
}
