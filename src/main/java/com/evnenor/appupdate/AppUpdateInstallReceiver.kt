/*
 * Filters broadcasts to the install-status action and hands them, with the application context, to
 * AppUpdateInstallState, which decides whether the status belongs to the tracked session.
 */
package com.evnenor.appupdate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the PackageInstaller session status broadcast and forwards it to
 * [AppUpdateInstallState]; no notification is posted here.
 */
class AppUpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_INSTALL_STATUS) return
        AppUpdateInstallState.onSessionStatus(context.applicationContext, intent)
    }

    companion object {
        const val ACTION_INSTALL_STATUS = "com.evnenor.appupdate.INSTALL_STATUS"
    }
}
