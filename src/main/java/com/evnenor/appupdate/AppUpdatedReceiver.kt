/*
 * Runs after this package is replaced and posts a tap-to-open notification only when the
 * replacement follows an install started through AppUpdateInstallState within RECENT_INSTALL_MS.
 * The start marker is read and cleared on every replacement, so one install yields at most one
 * notification. The companion's cancelNotification lets other code withdraw it by the shared id.
 */
package com.evnenor.appupdate

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.evnenor.R

/**
 * Posts a notification when the app was replaced shortly after an install this app started.
 */
class AppUpdatedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val appContext = context.applicationContext
        // The marker is cleared whether or not this update counts as recent.
        val installStartedAt = AppUpdateInstallState.installStartedAt(appContext)
        // Clearing before the age check keeps an old marker from making a later, unrelated update
        // look like an install this app started.
        AppUpdateInstallState.clearInstallStarted(appContext)
        val installAge = System.currentTimeMillis() - installStartedAt
        // Example: a start stamped 10 minutes ago gives 600,000 ms, within 3,600,000, so the
        // notification is posted; 0 means no marker, and a negative age from a clock set back is
        // rejected.
        val recentInstall = installStartedAt != 0L &&
            installAge >= 0 &&
            installAge <= AppUpdateInstallState.RECENT_INSTALL_MS
        if (!recentInstall) return

        try {
            postUpdatedNotification(appContext)
        } catch (_: Exception) {
            // Never let a notification failure propagate out of a broadcast.
        }
    }

    private fun postUpdatedNotification(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // When the user has turned notifications off, nothing is built or posted.
        if (!manager.areNotificationsEnabled()) return

        // Without a launch activity there is nothing for the notification to open, so none is
        // posted.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and refreshes one PendingIntent on each
        // post; FLAG_IMMUTABLE stops other apps filling in its intent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val appName = context.applicationInfo.loadLabel(context.packageManager)

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Oreo on, so the channel is created before the builder
            // that names it.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT),
            )
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }

        val notification = builder
            .setSmallIcon(R.drawable.ic_stat_app_update)
            .setContentTitle("$appName was updated")
            .setContentText("Tap to open.")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // A fixed id makes a later post replace this notification instead of stacking, and lets
        // cancelNotification remove it.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL_ID = "app_updates"
        private const val CHANNEL_NAME = "App updates"
        private const val NOTIFICATION_ID = 1480807760

        /** Removes the update notification posted by this receiver. */
        fun cancelNotification(context: Context) {
            // Failures are swallowed so callers can cancel without guarding; cancelling when
            // nothing is shown has no effect.
            try {
                val manager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
                manager.cancel(NOTIFICATION_ID)
            } catch (_: Exception) {
            }
        }
    }
}
