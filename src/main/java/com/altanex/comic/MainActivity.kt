/*
 * Hosts the app's single Compose tree, which shows a first-launch privacy gate until a login
 * method is accepted and then shows the main app. Incoming intents are routed two ways: a
 * notifications action raises the inbox flag, which survives recreation through saved state, while
 * other intents feed the developer opt-in and the shared-work handoff. Shared work is read only
 * once consent exists, and it is cleared after the app reports it handled.
 */
package com.altanex.comic

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.altanex.comic.data.FirstLaunchLoginMethod
import com.altanex.comic.data.FirstLaunchPrivacyConsent
import com.altanex.comic.data.SharedWorkHandoff
import com.altanex.comic.data.SharedWorkLink
import com.altanex.comic.ui.AltaNexApp
import com.altanex.comic.ui.screens.FirstLaunchPrivacyGate
import com.altanex.comic.ui.theme.AltaNexTheme

class MainActivity : ComponentActivity() {
    /**
     * Lazy, so the handoff is built only once it is needed; a blank configured base URL falls back
     * to a default origin.
     */
    private val sharedWorkHandoff by lazy {
        SharedWorkHandoff(
            context = this,
            origin = BuildConfig.API_BASE_URL.ifBlank { "https://comics.example" },
        )
    }

    /**
     * The shared link currently offered to the UI; null when none is waiting or after the app
     * handles it.
     */
    private var sharedWork by mutableStateOf<SharedWorkLink?>(null)

    private var openInbox by mutableStateOf(false)
        private set

    private val privacyConsent by lazy { FirstLaunchPrivacyConsent(this) }
    private var loginMethod by mutableStateOf<FirstLaunchLoginMethod?>(null)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the intent, so after recreation an inbox the user closed is not
        // reopened by the old notification intent.
        openInbox = savedInstanceState?.getBoolean(STATE_OPEN_INBOX)
            ?: (intent.action == ACTION_OPEN_NOTIFICATIONS)
        loginMethod = privacyConsent.acceptedMethod()
        // Only a fresh start with no saved state reads shared work from the launch intent; a
        // recreated activity consults only the pending handoff.
        if (loginMethod != null) prepareApp(fromTask = savedInstanceState == null)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.BLACK),
        )
        setContent {
            AltaNexTheme {
                val method = loginMethod
                if (method == null) {
                    FirstLaunchPrivacyGate(
                        onAccept = ::acceptPrivacy,
                        onDecline = ::finish,
                    )
                } else {
                    AltaNexApp(
                        sharedWork = sharedWork,
                        carrierEntry = method == FirstLaunchLoginMethod.CARRIER,
                        openInbox = openInbox,
                        onNotificationsClosed = ::clearInboxIntent,
                    ) { handled ->
                        sharedWorkHandoff.finish(handled)
                        // Cleared only while the handled link is still the current one, so a newer
                        // link that arrived meanwhile stays.
                        if (sharedWork == handled) sharedWork = null
                        // If the current intent carried this same link, it is replaced by a plain
                        // MAIN intent so later reads of intent do not deliver it again.
                        if (intent.action == android.content.Intent.ACTION_VIEW &&
                            SharedWorkLink.parse(intent.dataString, handled.origin) == handled
                        ) {
                            intent = android.content.Intent(this, MainActivity::class.java)
                                .setAction(android.content.Intent.ACTION_MAIN)
                        }
                    }
                }
            }
        }
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Notification taps only open the inbox; they neither replace the stored intent nor touch
        // shared work.
        if (intent.action == ACTION_OPEN_NOTIFICATIONS) {
            openInbox = true
            return
        }
        setIntent(intent)
        // Before consent the intent is only stored, and prepareApp reads it from intent after
        // acceptance.
        if (loginMethod == null) return
        DeveloperAccess.configureLaunch(intent.getBooleanExtra(DeveloperAccess.INTENT_EXTRA, false))
        sharedWorkHandoff.receive(intent)?.let { sharedWork = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_OPEN_INBOX, openInbox)
        super.onSaveInstanceState(outState)
    }

    private fun clearInboxIntent() {
        openInbox = false
        if (intent.action == ACTION_OPEN_NOTIFICATIONS) {
            intent = android.content.Intent(this, MainActivity::class.java)
                .setAction(android.content.Intent.ACTION_MAIN)
        }
    }

    private fun prepareApp(fromTask: Boolean) {
        DeveloperAccess.configureLaunch(
            intent.getBooleanExtra(DeveloperAccess.INTENT_EXTRA, false),
        )
        sharedWork = (if (fromTask) sharedWorkHandoff.receive(intent) else null)
            ?: sharedWorkHandoff.pending()
    }

    private fun acceptPrivacy(method: FirstLaunchLoginMethod) {
        // A second acceptance is ignored; prepareApp runs before loginMethod is set, so sharedWork
        // is ready when the gate gives way to the app.
        if (loginMethod != null) return
        privacyConsent.accept(method)
        prepareApp(fromTask = true)
        loginMethod = method
    }

    companion object {
        const val ACTION_OPEN_NOTIFICATIONS = "com.altanex.comic.action.OPEN_NOTIFICATIONS"
        private const val STATE_OPEN_INBOX = "open_inbox"
    }
}
