/*
 * The start command's entry point (see README): Robolectric opens its Android sandbox only through
 * its JUnit runner, so this main runs [StartSession] through JUnitCore with the steps given on the
 * command line. Kept out of `mvn test` by the surefire excludes.
 */
package com.altanex.comic.start

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    System.setProperty(StartSession.STEPS_PROPERTY, args.joinToString(";"))
    val result = JUnitCore.runClasses(StartSession::class.java)
    result.failures.forEach { println("FAILED: ${it.message}\n${it.trace}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
