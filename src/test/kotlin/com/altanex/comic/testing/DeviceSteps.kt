/*
 * What the device does outside the app's own screens, for the tests and the start command: runs
 * the inbox poll job when JobScheduler would find it due, answers the app's last permission
 * request with "allow", and taps a posted notification, delivering its intent to the activity.
 */
package com.altanex.comic.testing

import android.app.Activity
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.pm.PackageManager
import com.altanex.comic.notifications.InboxNotificationJobService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService

object DeviceSteps {
    /**
     * Starts every job the app has scheduled with InboxNotificationJobService, as JobScheduler does
     * when the period is due, and waits (rendering [screen]) until each reports it finished.
     * Returns how many jobs took work (onStartJob returned true).
     */
    fun runInboxJobs(screen: ScreenDriver): Int {
        val app = RuntimeEnvironment.getApplication()
        val jobs = checkNotNull(app.getSystemService(JobScheduler::class.java)).allPendingJobs
            .filter { it.service.className == InboxNotificationJobService::class.java.name }
        return jobs.count { job ->
            val service = Robolectric.buildService(InboxNotificationJobService::class.java).create().get()
            val started = service.onStartJob(parameters(job.id))
            screen.waitUntil(10_000) { !started || Shadow.extract<ShadowJobService>(service).isJobFinished }
            started
        }
    }

    /** JobParameters has no public constructor; the system builds it, so this does too. */
    private fun parameters(jobId: Int): JobParameters {
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        val args: List<Any?> = constructor.parameterTypes.map { type ->
            when (type) {
                Int::class.javaPrimitiveType -> jobId
                Boolean::class.javaPrimitiveType -> false
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        }
        return constructor.apply { isAccessible = true }.newInstance(*args.toTypedArray<Any?>()) as JobParameters
    }

    /** The person taps "Allow" in the system dialog of the app's last permission request. */
    fun allowLastPermissionRequest(activity: Activity) {
        val request = checkNotNull(shadowOf(activity).lastRequestedPermission) { "The app has asked for no permission" }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
    }

    /** Titles of the notifications the app has posted. */
    fun postedTitles(): List<String> = shadowOf(manager()).allNotifications.map { shadowOf(it).contentTitle.toString() }

    /** Taps the posted notification titled [title]: its intent reaches the running (single-top) activity. */
    fun tapNotification(controller: ActivityController<out Activity>, title: String) {
        val notification = shadowOf(manager()).allNotifications.lastOrNull { shadowOf(it).contentTitle.toString() == title }
            ?: error("No notification titled '$title': ${postedTitles()}")
        controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
    }

    private fun manager() = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
