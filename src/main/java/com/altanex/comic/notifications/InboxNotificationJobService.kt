/*
 * Runs the inbox notification poll as a scheduled background job. It skips the work when
 * InboxNotifications says no check is needed. Otherwise it launches the poll on the main
 * dispatcher and reports completion to the system. The shared scope ties the running poll to the
 * service's lifetime.
 */
package com.altanex.comic.notifications

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class InboxNotificationJobService : JobService() {
    private var running: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onStartJob(params: JobParameters): Boolean {
        // Returning false tells the system there is no pending work, so jobFinished must not be
        // called.
        if (!InboxNotifications.shouldCheck(this)) return false
        running = scope.launch(start = CoroutineStart.LAZY) {
            val handled = InboxNotifications.poll(applicationContext)
            running = null
            // 未处理成功时请求系统重新调度
            jobFinished(params, !handled)
        }.also { it.start() }
        // True means the work continues asynchronously, and the coroutine must later call
        // jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        running?.cancel()
        running = null
        // The return value asks the system to reschedule only when a check is still wanted.
        return InboxNotifications.shouldCheck(this)
    }

    override fun onDestroy() {
        // Cancelling the scope stops any poll still in flight when the service is destroyed.
        scope.cancel()
        super.onDestroy()
    }
}
