/*
 * Launches MainActivity in Robolectric and plays the device's part: applies the given steps, writes
 * a PNG of the screen after each one into target/start/, and prints the texts on screen.
 *
 * Steps, separated by ';':
 *   tap:TEXT_OR_TAG      tap the node showing that text (or carrying that test tag)
 *   type:TARGET=VALUE    put VALUE into the text field found by its tag or label text
 *   back                 the system back
 *   wait:MS              let MS milliseconds of app time pass
 *   job:inbox            run the app's scheduled inbox poll, as JobScheduler does when it is due
 *   allow                answer the app's last permission request with "Allow"
 *   notification:TITLE   tap the posted notification with that title
 * System properties: altanex.developer=true opts in to developer tools through the launch intent;
 * altanex.backend=false starts no backend stand-in and leaves the app's backend address unset (the
 * offline demo). Otherwise the backend stand-in runs on loopback and the app's own backend-address
 * setting points at it; its log (SMS codes among it) is printed.
 */
package com.altanex.comic.start

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import com.altanex.backend.BackendStandIn
import com.altanex.comic.DeveloperAccess
import com.altanex.comic.data.ServerSession
import com.altanex.comic.testing.DeviceSteps
import com.altanex.comic.testing.ScreenDriver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartSession {
    @Test
    fun run() {
        val steps = System.getProperty(STEPS_PROPERTY).orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        // Looked up by name so the command builds and says so while MainActivity is out of the build.
        val mainActivity = runCatching { Class.forName(MAIN_ACTIVITY).asSubclass(Activity::class.java) }.getOrNull()
        if (mainActivity == null) {
            println("$MAIN_ACTIVITY is not in the build yet (see excluded-sources.txt); nothing to start.")
            return
        }
        val backend = if (System.getProperty("altanex.backend") != "false") BackendStandIn(echo = true).start() else null
        backend?.let { ServerSession.get(RuntimeEnvironment.getApplication()).setBaseUrl(it.url) }
        val intent = Intent(RuntimeEnvironment.getApplication(), mainActivity)
            .setAction(Intent.ACTION_MAIN)
            .putExtra(DeveloperAccess.INTENT_EXTRA, System.getProperty("altanex.developer") == "true")
        val controller = Robolectric.buildActivity(mainActivity, intent).setup()
        val activity = controller.get() as ComponentActivity
        val screen = ScreenDriver(activity)
        val out = File(System.getProperty("altanex.out", "target/start"))
        settle(screen)
        show(screen, out, 0, "start")
        steps.forEachIndexed { index, step ->
            val (verb, argument) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> screen.tap(argument)
                "type" -> argument.split('=', limit = 2).let { screen.type(it[0], it.getOrElse(1) { "" }) }
                "back" -> screen.back()
                "wait" -> screen.waitFor(argument.toLong())
                "job" -> {
                    check(argument == "inbox") { "Unknown job '$argument'" }
                    println("   inbox jobs run: ${DeviceSteps.runInboxJobs(screen)}; notifications: ${DeviceSteps.postedTitles()}")
                }
                "allow" -> DeviceSteps.allowLastPermissionRequest(activity)
                "notification" -> DeviceSteps.tapNotification(controller, argument)
                else -> error("Unknown step '$step'")
            }
            settle(screen)
            show(screen, out, index + 1, step)
        }
        backend?.stop()
    }

    /** Renders frames for about a second of real time, so backend answers on other threads arrive. */
    private fun settle(screen: ScreenDriver) {
        repeat(60) {
            screen.frame()
            Thread.sleep(15)
        }
    }

    private fun show(screen: ScreenDriver, out: File, index: Int, step: String) {
        val png = File(out, "step-%02d.png".format(index))
        screen.screenshot(png)
        println("== step $index: $step -> $png")
        screen.texts().forEach { println("   $it") }
    }

    companion object {
        const val STEPS_PROPERTY = "altanex.steps"
        private const val MAIN_ACTIVITY = "com.altanex.comic.MainActivity"
    }
}
