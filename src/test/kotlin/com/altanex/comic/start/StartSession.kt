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
 *   scroll:TEXT_OR_TAG   scroll the list that holds that node until it shows
 *   longpress:TEXT_OR_TAG  press that node long
 *   tick:TEXT_OR_TAG     tap the checkbox in the row that shows that text
 *   puzzle               slide the SMS puzzle to the gap the stand-in cut and confirm
 *   sms:TARGET           type the SMS code the stand-in last sent into that field
 *   photo:NAME           put a plain picture named NAME into the device's media store; the next
 *                        system picker is answered with it
 *   phone:NUMBER         the carrier one-click stand-in answers for NUMBER from now on
 *   relaunch             close the app and start it again on the same app data, as a new process
 *   link:URL             deliver ACTION_VIEW with URL to MainActivity, as tapping a shared link does;
 *                        `link:` alone takes the link in the clipboard's text (a copied share)
 * After each step, activity starts into the app's own package are carried out as Android would
 * (WeChat's answer to WXEntryActivity), others are printed; a line says when the activity is
 * finishing, and the clipboard's text is printed when it changed.
 * System properties: altanex.developer=true opts in to developer tools through the launch intent;
 * altanex.backend=false starts no backend stand-in and sets the app's backend address blank (the
 * offline demo). Otherwise the backend stand-in runs on loopback and the app's own backend-address
 * setting points at its https address; its log (SMS codes among it) is printed.
 */
package com.altanex.comic.start

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.altanex.backend.BackendStandIn
import com.altanex.backend.Placeholder
import com.altanex.comic.DeveloperAccess
import com.altanex.comic.data.ServerSession
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.DeviceMediaStore
import com.altanex.comic.testing.DeviceSteps
import com.altanex.comic.testing.ScreenDriver
import com.altanex.comic.testing.TestBackend
import com.altanex.comic.testing.solvePuzzle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        // The debug build starts from the saved setting, else from the build's origin: blank is the offline demo.
        ServerSession.get(app).setBaseUrl(backend?.url.orEmpty())
        val media = DeviceMediaStore.install()
        val intent = Intent(app, mainActivity)
            .setAction(Intent.ACTION_MAIN)
            .putExtra(DeveloperAccess.INTENT_EXTRA, System.getProperty("altanex.developer") == "true")
        var launched = AppSession.launch(intent)
        var controller: ActivityController<out Activity> = launched.controller
        var activity = launched.activity
        var screen = launched.screen
        val out = File(System.getProperty("altanex.out", "target/start"))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        var clip = ""
        var photo: Pair<String, Uri>? = null
        settle(screen)
        println("== step 0: start")
        show(screen, out, 0)
        steps.forEachIndexed { index, step ->
            println("== step ${index + 1}: $step")
            val (verb, argument) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // As a person would, wait (up to 10 s) for the node a step acts on to show.
            if (verb in setOf("tap", "longpress", "tick", "type", "sms")) screen.shows(argument.substringBefore('='))
            when (verb) {
                "tap" -> screen.tap(argument)
                "scroll" -> screen.scrollTo(argument)
                "longpress" -> screen.longPress(argument)
                "tick" -> screen.tickCheckbox(argument)
                "puzzle" -> {
                    val phone = latest(backend) { it.captchas.values.maxByOrNull { c -> c.issuedAt }?.phone }
                    // The stand-in's picture is 300 wide and its piece 50: the slider travels 250.
                    screen.solvePuzzle(checkNotNull(backend!!.lastCaptchaAnswer(phone)) / 250f)
                }
                "sms" -> {
                    val phone = latest(backend) { it.sms.values.maxByOrNull { c -> c.sentAt }?.phone }
                    screen.type(argument, checkNotNull(backend!!.lastSmsCode(phone)))
                }
                "photo" -> {
                    photo = argument to media.addImage(argument, Placeholder.png(640, 800, argument.hashCode() and 0xFFFFFF))
                    println("   photo $argument is ${photo!!.second}")
                }
                "phone" -> System.setProperty("altanex.device.phone", argument)
                "relaunch" -> {
                    controller.pause().stop().destroy()
                    TestBackend.newProcess()
                    AppSession.dropDemoSessions()
                    launched = AppSession.launch(intent)
                    controller = launched.controller
                    activity = launched.activity
                    screen = launched.screen
                }
                "link" -> {
                    val url = argument.ifBlank { Regex("https?://\\S+").find(clip)?.value ?: error("No link on the clipboard: '$clip'") }
                    println("   opening $url")
                    controller.newIntent(Intent(app, mainActivity).setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)))
                }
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
            var carried = carryOutStarts(controller)
            photo?.let { (name, uri) ->
                if (answerPicker(activity, uri)) {
                    println("   the system picker is answered with photo $name")
                    photo = null
                    carried = true
                }
            }
            if (carried) settle(screen)
            show(screen, out, index + 1)
            if (activity.isFinishing) println("   the activity is finishing")
            clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()?.takeIf { it != clip }?.let {
                clip = it
                println("   clipboard: $it")
            }
        }
        backend?.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** The phone of the stand-in's latest puzzle or SMS, as [pick] finds it in its store. */
    private fun latest(backend: BackendStandIn?, pick: (com.altanex.backend.Store) -> String?): String {
        val store = checkNotNull(backend) { "No backend stand-in runs (-Dbackend=false)" }.store
        return checkNotNull(synchronized(store) { pick(store) }) { "The stand-in has sent nothing yet" }
    }

    /**
     * Carries out the activity starts into the app's own package as Android would: MainActivity
     * (single task) gets the intent, another activity (WeChat's WXEntryActivity) is created with it.
     * Starts that leave the app are printed.
     */
    private fun carryOutStarts(controller: ActivityController<out Activity>): Boolean {
        val starts = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        starts.forEach { started ->
            val target = started.component?.takeIf { it.packageName == app.packageName }
            when {
                target == null -> println("   started outside the app: $started")
                target.className == controller.get().javaClass.name -> controller.newIntent(started)
                else -> {
                    println("   started ${target.shortClassName}")
                    Robolectric.buildActivity(Class.forName(target.className).asSubclass(Activity::class.java), started).create()
                }
            }
        }
        return starts.isNotEmpty()
    }

    /** Answers the app's pending system picker (file, document or photo picker) with [uri]; false when none is waiting. */
    private fun answerPicker(activity: Activity, uri: Uri): Boolean {
        val request = shadowOf(activity).peekNextStartedActivityForResult() ?: return false
        val pickers = setOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, MediaStore.ACTION_PICK_IMAGES)
        if (request.intent.action !in pickers) return false
        shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        return true
    }

    /** Renders frames for about a second of real time, so backend answers on other threads arrive and closed dialogs go. */
    private fun settle(screen: ScreenDriver) {
        repeat(60) {
            screen.frame()
            screen.frameBelow()
            Thread.sleep(15)
        }
    }

    private fun show(screen: ScreenDriver, out: File, index: Int) {
        val png = File(out, "step-%02d.png".format(index))
        screen.screenshot(png)
        println("   -> $png")
        screen.texts().forEach { println("   $it") }
    }

    companion object {
        const val STEPS_PROPERTY = "altanex.steps"
        private const val MAIN_ACTIVITY = "com.altanex.comic.MainActivity"
    }
}
