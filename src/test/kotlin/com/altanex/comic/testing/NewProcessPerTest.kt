/*
 * Starts each test's app as a new process would (a Robolectric plugin, listed in
 * META-INF/services): ServerSession is a process singleton that Robolectric's shared sandbox keeps
 * from test to test, and every test's backend stand-in now has the same https origin, so setting
 * the backend address no longer starts the app's session afresh.
 */
package com.altanex.comic.testing

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class NewProcessPerTest : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = TestBackend.newProcess()
}
