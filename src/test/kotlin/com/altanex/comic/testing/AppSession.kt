/*
 * Shared launch helpers for tests that drive the app through MainActivity: start the backend
 * stand-in and point the app at it, record first-launch consent, sign in through ServerSession's
 * own login calls (captcha answer and SMS code read back from the stand-in), and launch the
 * activity with a ScreenDriver; for the offline demo, start it afresh, sign in through
 * VirtualSession's own code login and launch with the developer opt-in.
 */
package com.altanex.comic.testing

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import com.altanex.backend.BackendStandIn
import com.altanex.comic.DeveloperAccess
import com.altanex.comic.MainActivity
import com.altanex.comic.data.FirstLaunchLoginMethod
import com.altanex.comic.data.FirstLaunchPrivacyConsent
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.VirtualSession
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

object AppSession {
    const val PHONE = "13800138000"
    const val DEMO_PHONE = "13912345690"

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts a fresh backend stand-in and makes it the app's server. */
    fun startBackend(): BackendStandIn {
        val backend = BackendStandIn().start()
        ServerSession.get(app).setBaseUrl(backend.url)
        check(ServerSession.get(app).baseUrl.isNotBlank()) { "The app refused ${backend.url}" }
        return backend
    }

    /**
     * Forgets the server address, and with it any signed-in account: ServerSession is a process
     * singleton, so state from an earlier test in the same sandbox would otherwise carry over.
     */
    fun signOutLocally() {
        ServerSession.get(app).setBaseUrl("")
    }

    /** Records the first-launch consent, as accepting the gate does. */
    fun acceptConsent(method: FirstLaunchLoginMethod = FirstLaunchLoginMethod.SMS) {
        FirstLaunchPrivacyConsent(app).accept(method)
    }

    /** Signs [phone] in: captcha, SMS code, login. Returns the signed-in profile. */
    fun signIn(backend: BackendStandIn, phone: String = PHONE, welcomeSeen: Boolean = true): JSONObject = runBlocking {
        val session = ServerSession.get(app)
        val start = JSONObject(
            session.request("/api/auth/captcha/start", "POST", JSONObject().put("phone", phone).put("agreed", true)),
        )
        val answer = checkNotNull(backend.lastCaptchaAnswer(phone)) { "no captcha for $phone" }
        val proof = JSONObject(
            session.request(
                "/api/auth/captcha/verify",
                "POST",
                JSONObject().put("phone", phone).put("challengeId", start.getString("challengeId")).put("position", answer),
            ),
        ).getString("captchaProof")
        val challenge = session.sendCode(phone, proof)
        val code = checkNotNull(backend.lastSmsCode(phone)) { "no SMS code for $phone" }
        session.loginWithPhone(phone, code, challenge)
        // Other jobs start from an account that has already seen its one-time welcome grant.
        if (welcomeSeen) session.welcomeGrantLogin?.let(session::consumeWelcomeGrant)
        checkNotNull(session.profile) { "login left no profile" }
    }

    /** Launches MainActivity with [intent] (a plain MAIN intent by default) up to resumed. */
    fun launch(intent: Intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN)): Launched {
        // Sets up the native graphics runtime's class references (its first NIO buffer access)
        // on the test thread: set up first on an interrupted image-loading thread, they fail
        // ("Class not found: java/nio/FloatBuffer") and the JVM aborts.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
            .copyPixelsToBuffer(java.nio.IntBuffer.allocate(1))
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val screen = ScreenDriver(controller.get())
        screen.waitFor(300)
        return Launched(controller, screen)
    }

    /**
     * Starts the offline demo afresh as a new process would: no backend address, the demo's
     * sessions read from their saved preferences, and the first-launch consent recorded.
     */
    fun resetDemo() {
        TestBackend.newProcess()
        signOutLocally()
        dropDemoSessions()
        acceptConsent()
    }

    /** Drops VirtualSession and LocalWorkspace, process singletons, so the next get() reads fresh preferences. */
    fun dropDemoSessions() {
        for (type in listOf(VirtualSession::class.java, LocalWorkspace::class.java)) {
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** Opts into developer access, as the launch extra does, and signs [phone] into the demo through VirtualSession's code login. */
    fun signInDemo(phone: String = DEMO_PHONE) {
        DeveloperAccess.configureLaunch(true)
        val virtual = VirtualSession.get(app)
        assertNull(virtual.sendCode(phone))
        assertNull(virtual.login(phone, "123456", agreed = true))
    }

    /** Launches MainActivity with the developer opt-in extra: with no backend address, the offline demo. */
    fun launchAsDeveloper(): Launched =
        launch(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN).putExtra(DeveloperAccess.INTENT_EXTRA, true))

    /** A time as the server pages show it: local "yyyy-MM-dd HH:mm". */
    fun shownTime(millis: Long): String =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(millis))

    class Launched(val controller: ActivityController<MainActivity>, val screen: ScreenDriver) {
        val activity: ComponentActivity get() = controller.get()
    }
}
