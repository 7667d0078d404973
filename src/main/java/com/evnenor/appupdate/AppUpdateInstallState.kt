/*
 * Tracks one PackageInstaller session across its status broadcasts and turns each status into an
 * InstallStatus for the foreground listener, or persists it in private SharedPreferences when no
 * listener accepts it. onInstallStarted must run when a session is committed: it sets the tracked
 * id, drops any earlier undelivered result and stamps the start time that AppUpdatedReceiver later
 * reads. onSessionStatus then routes statuses: a pending-user-action status parks the confirmation
 * intent for takePendingConfirmation, and any other non-success status ends tracking and goes to
 * report. A later foreground session collects a stored result once through takeUndeliveredResult.
 */
package com.evnenor.appupdate

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Process-wide state for the foreground installer: the tracked session, the pending confirmation
 * intent and the undelivered final result.
 */
object AppUpdateInstallState {
    /** Sentinel session id meaning "no install session is in progress". */
    const val NO_SESSION = -1

    /**
     * Returning false from onInstallStatus makes report persist the status; onConfirmationNeeded
     * is called right after a pending_user_action status, whatever the first call returned.
     */
    interface Listener {
        /**
         * Receives a status update. Returns `true` only when the foreground session still wants it;
         * otherwise the caller stores it for the next foreground session.
         */
        fun onInstallStatus(status: InstallStatus): Boolean

        /** Receives notification that the live session is waiting for explicit user confirmation. */
        fun onConfirmationNeeded()
    }

    /**
     * Read without locking on each status; while it is null every failure is persisted and a
     * pending-user-action status is only parked.
     */
    @Volatile
    var listener: Listener? = null

    /**
     * Guarded by the synchronized accessors; holds at most one intent, replaced by each newer
     * pending-user-action status.
     */
    private var pendingConfirmation: Intent? = null

    @Synchronized
    fun takePendingConfirmation(): Intent? {
        // Read and clear happen under one lock, so each parked intent is handed out at most once.
        val intent = pendingConfirmation
        pendingConfirmation = null
        return intent
    }

    @Synchronized
    private fun setPendingConfirmation(intent: Intent?) {
        pendingConfirmation = intent
    }

    /** The live session this process committed; the static receiver delivers status globally. */
    @Volatile
    var trackedSessionId = NO_SESSION

    private const val PREFERENCES = "app_update_installer"

    /** Persisted key holding the final, not-yet-delivered install result. */
    private const val KEY_RESULT_STATUS = "result_status"
    /**
     * Only the status key marks a result as undelivered; the other result keys may outlive it and
     * are read only while the status key is present.
     */
    private const val KEY_RESULT_REASON = "result_reason"
    private const val KEY_RESULT_MESSAGE = "result_message"
    private const val KEY_RESULT_ANDROID_STATUS = "result_android_status"
    private const val KEY_RESULT_LEGACY_STATUS = "result_legacy_status"
    private const val KEY_RESULT_AT = "result_at"

    /** Persisted key holding when the current install started. */
    private const val KEY_INSTALL_STARTED_AT = "install_started_at"

    /** An update counts as the result of this install only when the install began within this window. */
    const val RECENT_INSTALL_MS = 60 * 60 * 1000L

    private const val MESSAGE_ABANDONED = "Session was abandoned"

    /** Legacy PackageManager status that may accompany an aborted install. */
    private const val EXTRA_LEGACY_STATUS = "android.content.pm.extra.LEGACY_STATUS"
    /**
     * Counts only together with STATUS_FAILURE_ABORTED and the rejected-permissions message in
     * failureOf.
     */
    private const val LEGACY_STATUS_ABORTED = -115
    private const val MESSAGE_USER_REJECTED = "User rejected permissions"
    private const val MESSAGE_USER_DENIED_VERIFICATION = "User denied proceeding with the pending verification"
    /**
     * Compared with the raw status in failureOf to give the install_timeout reason.
     */
    private const val STATUS_FAILURE_TIMEOUT = 8

    /** Reads the confirmation intent the PackageInstaller parked on the status broadcast. */
    @Suppress("DEPRECATION")
    private fun confirmationIntentOf(intent: Intent): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The typed overload exists from Tiramisu on; older releases use the untyped,
            // deprecated one.
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** Records the live session and when its install started. */
    fun onInstallStarted(context: Context, sessionId: Int) {
        // Dropping the parked intent keeps a confirmation from an earlier session from being shown
        // for this one, and removing the result status discards any undelivered result so it is
        // not mistaken for this install's outcome.
        setPendingConfirmation(null)
        trackedSessionId = sessionId
        preferences(context).edit()
            .remove(KEY_RESULT_STATUS)
            .putLong(KEY_INSTALL_STARTED_AT, System.currentTimeMillis())
            .apply()
    }

    /** When the current install started, or 0 for none. */
    fun installStartedAt(context: Context): Long = preferences(context).getLong(KEY_INSTALL_STARTED_AT, 0L)

    fun clearInstallStarted(context: Context) {
        preferences(context).edit().remove(KEY_INSTALL_STARTED_AT).apply()
    }

    /**
     * Handles the install status broadcast. While a session is tracked, statuses of other sessions
     * are ignored.
     */
    fun onSessionStatus(context: Context, intent: Intent) {
        // A missing session id reads as NO_SESSION; like any id, it passes the checks below only
        // when nothing is tracked.
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, NO_SESSION)
        // A missing status defaults to STATUS_FAILURE, which failureOf reports with reason unknown
        // unless the message or extras mark it otherwise.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        // Read once so both checks below see the same value even if trackedSessionId changes
        // meanwhile.
        val tracked = trackedSessionId
        // An abandoned session is not reported as a failure.
        if ((tracked == NO_SESSION || sessionId == tracked) &&
            status == PackageInstaller.STATUS_FAILURE_ABORTED &&
            message?.contains(MESSAGE_ABANDONED) == true
        ) {
            return
        }
        if (tracked == NO_SESSION || sessionId == tracked) {
            when (status) {
                // Nothing is recorded on success.
                PackageInstaller.STATUS_SUCCESS -> Unit
                // The confirmation intent only travels on the STATUS_PENDING_USER_ACTION broadcast.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // With no tracked session a pending-user-action status is dropped: nothing is
                    // parked or reported.
                    if (tracked != NO_SESSION) {
                        setPendingConfirmation(confirmationIntentOf(intent))
                        listener?.onInstallStatus(InstallStatus(InstallStatus.PENDING_USER_ACTION))
                        listener?.onConfirmationNeeded()
                    }
                }
                else -> {
                    // A terminal failure ends tracking and drops the parked intent and the start
                    // marker before reporting, so AppUpdatedReceiver will not count a later
                    // package replacement as this install.
                    trackedSessionId = NO_SESSION
                    setPendingConfirmation(null)
                    clearInstallStarted(context)
                    report(context, failureOf(status, message, intent))
                }
            }
        }
    }

    /** Classifies a non-successful terminal PackageInstaller status. */
    private fun failureOf(androidStatus: Int, message: String?, intent: Intent): InstallStatus {
        // Reads 0 when the extra is absent, which never equals LEGACY_STATUS_ABORTED.
        val legacyStatus = intent.getIntExtra(EXTRA_LEGACY_STATUS, 0)
        // An aborted install with the rejected-permissions message is the user cancelling the install dialog.
        if (androidStatus == PackageInstaller.STATUS_FAILURE_ABORTED &&
            legacyStatus == LEGACY_STATUS_ABORTED &&
            message?.contains(MESSAGE_USER_REJECTED) == true
        ) return InstallStatus(InstallStatus.CANCELLED)
        // Declining the pending verification also counts as a cancellation.
        if (message?.contains(MESSAGE_USER_DENIED_VERIFICATION) == true) {
            return InstallStatus(InstallStatus.CANCELLED)
        }

        // Order matters: the developer-verification extra wins over every status code, so a
        // blocked install carrying that extra reports developer_verification, not install_blocked.
        val reason = when {
            intent.hasExtra("android.content.pm.extra.DEVELOPER_VERIFICATION_FAILURE_REASON") ->
                "developer_verification"
            androidStatus == PackageInstaller.STATUS_FAILURE_ABORTED ->
                "install_aborted"
            androidStatus == PackageInstaller.STATUS_FAILURE_BLOCKED ->
                "install_blocked"
            androidStatus == PackageInstaller.STATUS_FAILURE_CONFLICT ->
                "install_conflict"
            androidStatus == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                "install_incompatible"
            androidStatus == PackageInstaller.STATUS_FAILURE_INVALID ->
                "install_invalid"
            androidStatus == PackageInstaller.STATUS_FAILURE_STORAGE ->
                "install_storage"
            androidStatus == STATUS_FAILURE_TIMEOUT ->
                "install_timeout"
            else -> "unknown"
        }
        // Failures keep the raw message and both codes so report can persist them; the
        // cancellations above carry only the status.
        return InstallStatus(
            InstallStatus.FAILED,
            reason = reason,
            message = message,
            androidStatus = androidStatus,
            legacyStatus = legacyStatus,
        )
    }

    fun report(context: Context, status: InstallStatus) {
        // A listener returning true takes the result and nothing is stored; a null listener or
        // false persists it, overwriting any earlier undelivered result.
        if (listener?.onInstallStatus(status) == true) return

        val editor = preferences(context).edit()
        editor.putString(KEY_RESULT_STATUS, status.status)
        editor.putString(KEY_RESULT_REASON, status.reason)
        editor.putString(KEY_RESULT_MESSAGE, status.message)
        // Absent codes remove their keys so a code left by an earlier result is not read back with
        // this one.
        status.androidStatus?.let { editor.putInt(KEY_RESULT_ANDROID_STATUS, it) }
            ?: editor.remove(KEY_RESULT_ANDROID_STATUS)
        status.legacyStatus?.let { editor.putInt(KEY_RESULT_LEGACY_STATUS, it) }
            ?: editor.remove(KEY_RESULT_LEGACY_STATUS)
        editor.putLong(KEY_RESULT_AT, status.at)
        // apply writes to disk in the background, while the in-memory values are visible to
        // takeUndeliveredResult at once.
        editor.apply()
    }

    /** Takes the final install result and marks it delivered. */
    fun takeUndeliveredResult(context: Context): InstallStatus? {
        val preferences = preferences(context)
        // Without the status key the call returns null even if other result keys remain.
        val status = preferences.getString(KEY_RESULT_STATUS, null) ?: return null
        val result = InstallStatus(
            status = status,
            reason = preferences.getString(KEY_RESULT_REASON, null),
            message = preferences.getString(KEY_RESULT_MESSAGE, null),
            androidStatus = if (preferences.contains(KEY_RESULT_ANDROID_STATUS)) {
                // contains tells a stored 0 apart from an absent code, which comes back as null.
                preferences.getInt(KEY_RESULT_ANDROID_STATUS, 0)
            } else null,
            legacyStatus = if (preferences.contains(KEY_RESULT_LEGACY_STATUS)) {
                preferences.getInt(KEY_RESULT_LEGACY_STATUS, 0)
            } else null,
            at = preferences.getLong(KEY_RESULT_AT, 0L),
        )
        // Removing just the status key is enough to make the next call return null.
        preferences.edit().remove(KEY_RESULT_STATUS).apply()
        return result
    }

    fun clear(context: Context) {
        setPendingConfirmation(null)
        trackedSessionId = NO_SESSION
        // Wipes every stored key, including the install start marker and any undelivered result,
        // besides resetting the in-memory session state.
        preferences(context).edit().clear().apply()
    }
}
