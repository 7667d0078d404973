/*
 * Bridges an in-app self-update flow to JavaScript. An APK is downloaded on one background worker,
 * then streamed into a PackageInstaller session that is hashed while it is written and then
 * committed, and Android's replies come back as device events. The download and the handover each
 * have an AtomicBoolean that rejects a second concurrent call with `busy` and is cleared before
 * the promise settles. Install tracking lives in the shared AppUpdateInstallState: the session id
 * is recorded before commit, the session callback turns high progress into a one-time `installing`
 * event, and the state's listener hooks send final statuses and pending confirmation intents back
 * here. The confirmation screen is launched only while the host is resumed, so one raised in the
 * background waits for onHostResume.
 */
package com.evnenor.appupdate

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * React Native module over the native self-update feature: downloads,
 * install sessions and the install statuses they report.
 *
 * JavaScript has exactly one view of "is there a session in flight" — the
 * tracked [AppUpdateInstallState.trackedSessionId]. The blanket
 * abandon-every-own-session sweep ([abandonOwnSessions]) runs only before a
 * fresh commit, in [prune] once no handover is running and the last install
 * is old enough, and in [clear].
 */
class AppUpdateInstallerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext),
  LifecycleEventListener,
  AppUpdateInstallState.Listener {

  /**
   * Also prefixes both device event names in the companion, so JavaScript subscribes to
   * `AppUpdateInstaller:downloadProgress` and `AppUpdateInstaller:installStatus`.
   */
  override fun getName(): String = NAME

  /**
   * Set by the lifecycle callbacks. While it is false, openPendingConfirmation leaves the
   * confirmation stored so that the next onHostResume can launch it.
   */
  @Volatile
  private var isHostResumed = false

  /**
   * The application context rather than an activity, so files, the settings intent and the status
   * PendingIntent are tied to the application and not to whatever activity is current.
   */
  private val appContext: Context = reactContext.applicationContext
  private val packageInstaller = appContext.packageManager.packageInstaller

  /**
   * One thread runs all background work, so downloads, handovers, prune and clear run one after
   * another in call order; a running download delays a later install, prune or clear task until it
   * returns. The thread is a daemon, so it does not hold the JVM open.
   */
  private val worker = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "AppUpdateInstaller").apply { isDaemon = true }
  }
  private val downloader = ApkDownloader(appContext)

  /**
   * Claimed by startDownload's compareAndSet and cleared by runGuarded once the download returns.
   * prune reads it to skip stale-file cleanup while a download runs, and getState reports it.
   */
  private val isDownloading = AtomicBoolean(false)

  /**
   * Spans the whole `startInstall` handover, including the file copy, so a
   * second call cannot abandon this session while it is still being written.
   */
  private val isHandingOver = AtomicBoolean(false)

  /**
   * The session the `installing` progress edge was already delivered for, so
   * the edge is reported once per session. Reset on the worker before each
   * commit.
   */
  @Volatile
  private var reportedInstallingFor = AppUpdateInstallState.NO_SESSION

  /**
   * Registered on the main looper, so every callback runs on the UI thread.
   */
  private val sessionCallback = object : PackageInstaller.SessionCallback() {
    override fun onCreated(sessionId: Int) = Unit

    /**
     * Reports `installing` once the tracked session's progress reaches
     * [SESSION_PROGRESS_INSTALLING].
     */
    override fun onProgressChanged(sessionId: Int, progress: Float) {
      // Only the session recorded by commitInstallSession counts; sessions from older commits or
      // other callers are ignored.
      if (sessionId != AppUpdateInstallState.trackedSessionId) return
      if (progress < SESSION_PROGRESS_INSTALLING) return
      // Worked example for tracked session 42: progress 0.80 is dropped, 0.90 emits and stores 42,
      // and 0.95 is dropped because the edge was already sent. commitInstallSession resets the
      // marker to NO_SESSION, so a retry under a new session id reports again.
      if (reportedInstallingFor == sessionId) return
      reportedInstallingFor = sessionId
      // The final status is delivered by [AppUpdateInstallReceiver]; from here
      // the module only relays the edge.
      emitInstallStatus(InstallStatus(InstallStatus.INSTALLING))
    }

    override fun onFinished(sessionId: Int, success: Boolean) = Unit

    override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit

    override fun onBadgingChanged(sessionId: Int) = Unit
  }

  /**
   * Registers for host lifecycle, takes the AppUpdateInstallState listener slot and subscribes to
   * session progress; invalidate undoes these steps in the same order.
   */
  override fun initialize() {
    super.initialize()
    reactApplicationContext.addLifecycleEventListener(this)
    // A newer module instance overwrites this slot, which is why invalidate clears it only when it
    // still points here.
    AppUpdateInstallState.listener = this
    try {
      packageInstaller.registerSessionCallback(sessionCallback, Handler(Looper.getMainLooper()))
    } catch (_: Exception) {
      // Progress observation is best-effort; install statuses arrive through
      // the status receiver.
    }
  }

  override fun invalidate() {
    reactApplicationContext.removeLifecycleEventListener(this)
    // The identity check keeps a newer instance's registration intact if that instance initialized
    // before this one is torn down.
    if (AppUpdateInstallState.listener === this) AppUpdateInstallState.listener = null
    try {
      packageInstaller.unregisterSessionCallback(sessionCallback)
    } catch (_: Exception) {
      // Unregistration during teardown has nothing left to notify.
    }
    // Cancellation is signalled before shutdown. shutdown() refuses new tasks but does not
    // interrupt a running one, and later runOnWorker calls are rejected.
    downloader.cancel()
    worker.shutdown()
    super.invalidate()
  }

  // ---------------------------------------------------------------------
  // Synchronous-state reads
  // ---------------------------------------------------------------------

  /**
   * Snapshot of the local update state: install permission, policy
   * restrictions, downloaded build, download and connection state, and the
   * tracked session's progress.
   */
  @ReactMethod
  fun getState(promise: Promise) {
    try {
      // Runs on the calling bridge thread, not on the worker, so it still answers while a long
      // download occupies the worker.
      val map = Arguments.createMap()
      map.putBoolean("canInstall", canRequestInstalls())
      map.putBoolean("installsRestricted", areInstallsRestricted())
      // A null from AppUpdateFiles becomes an explicit JavaScript null rather than a missing key,
      // so the field is always present.
      val downloadedVersionCode = AppUpdateFiles.downloadedVersionCode(appContext)
      if (downloadedVersionCode != null) {
        map.putInt("downloadedVersionCode", downloadedVersionCode)
      } else {
        map.putNull("downloadedVersionCode")
      }
      map.putBoolean("isDownloading", isDownloading.get())
      map.putBoolean("isMeteredConnection", isMeteredConnection())
      // `session` is null both when nothing is tracked and when Android no longer knows the
      // tracked id; otherwise it is `{progress}`, holding Android's session progress between 0 and
      // 1.
      val progress = trackedSessionProgress()
      if (progress != null) {
        map.putMap("session", Arguments.createMap().apply { putDouble("progress", progress.toDouble()) })
      } else {
        map.putNull("session")
      }
      promise.resolve(map)
    } catch (error: Exception) {
      promise.reject(CODE_UNKNOWN, error.javaClass.simpleName, error)
    }
  }

  /**
   * Deep-links to the per-package "install unknown apps" toggle
   * (`MANAGE_UNKNOWN_APP_SOURCES`). Resolves with whether the settings screen
   * was opened; always `false` below Android 8.0.
   */
  @ReactMethod
  fun openInstallPermissionSettings(promise: Promise) {
    // The unknown-app-sources screen and per-app permission exist only from API 26;
    // canRequestInstalls likewise treats older versions as allowed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      promise.resolve(false)
      return
    }
    val intent = Intent(
      Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
      Uri.parse("package:${appContext.packageName}"),
    )
    try {
      val activity = reactApplicationContext.currentActivity
      // With no current activity the application context is used, and starting an activity from it
      // requires FLAG_ACTIVITY_NEW_TASK.
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      promise.resolve(true)
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  // ---------------------------------------------------------------------
  // Download
  // ---------------------------------------------------------------------

  /**
   * Downloads one artifact on the worker thread and resolves with `null`
   * once the download ends.
   *
   * Progress is emitted as `downloadProgress` device events while the
   * returned promise stays open; failures reject, an [AppUpdateException]
   * with its own code.
   */
  @ReactMethod
  fun startDownload(url: String, sha256: String, sizeBytes: Double, versionCode: Double, promise: Promise) {
    // compareAndSet both tests and claims the flag, so two racing calls cannot both start. The
    // loser rejects with `busy` and does not touch the running download.
    if (!isDownloading.compareAndSet(false, true)) {
      promise.reject(CODE_BUSY, "A download is already running.")
      return
    }

    // Discards a cancellation recorded while no download was running.
    downloader.reset()
    // Passing isDownloading hands its release to runGuarded, which also clears it if the worker
    // refuses the task.
    runGuarded(
      promise = promise,
      busy = isDownloading,
      codeOf = { CODE_UNKNOWN },
      work = {
        downloader.download(url, sha256, sizeBytes.toLong(), versionCode.toInt()) { received, total ->
          emit(
            EVENT_DOWNLOAD_PROGRESS,
            Arguments.createMap().apply {
              putDouble("receivedBytes", received.toDouble())
              // A total of 0 or less is sent as null, so received 500 with total -1 reaches
              // JavaScript as `{receivedBytes: 500, totalBytes: null}`.
              if (total > 0) putDouble("totalBytes", total.toDouble()) else putNull("totalBytes")
            },
          )
        }
      },
    )
  }

  /**
   * Signals the in-flight download to stop. Safe from any call: with no
   * download running it records a cancellation that the next
   * [startDownload] discards on arrival.
   */
  @ReactMethod
  fun cancelDownload(promise: Promise) {
    // Runs at once on the bridge thread instead of being queued, because the worker is occupied by
    // the very download this must stop.
    downloader.cancel()
    promise.resolve(null)
  }

  // ---------------------------------------------------------------------
  // Install
  // ---------------------------------------------------------------------

  /**
   * Streams a previously downloaded APK into a `PackageInstaller` session >
   * write > commit.
   *
   * The file is re-checked against the expected SHA-256 while it is copied
   * into the session, so the bytes Android receives are the bytes verified.
   *
   * Resolves once the install is handed to Android. It never implies the
   * update is installed: statuses arrive as `installStatus` events or
   * through [consumeInstallResult].
   *
   * Rejects with `install_restricted` when a device policy forbids
   * installing apps.
   */
  @ReactMethod
  fun startInstall(versionCode: Double, sha256: String, promise: Promise) {
    // Claimed here and released by runGuarded, so the flag stays set while the task waits behind
    // other worker tasks. This also keeps prune from sweeping sessions before this handover
    // begins.
    if (!isHandingOver.compareAndSet(false, true)) {
      promise.reject(CODE_BUSY, "An install is already being handed over.")
      return
    }

    // A SecurityException maps to `install_restricted` and an IOException to `install_storage`.
    // Typed codes such as `not_downloaded` and `checksum_mismatch` pass through unchanged.
    runGuarded(
      promise = promise,
      busy = isHandingOver,
      codeOf = { error ->
        when (error) {
          is SecurityException -> "install_restricted"
          is IOException -> "install_storage"
          else -> CODE_UNKNOWN
        }
      },
      work = {
        commitInstallSession(versionCode = versionCode.toInt(), expectedSha256 = sha256)
      },
    )
  }

  /**
   * Runs [work] on the worker and settles [promise] from its outcome, with
   * [busy] released *before* the promise settles. A typed
   * [AppUpdateException] keeps its own code; anything else is coded through
   * [codeOf].
   */
  private fun runGuarded(promise: Promise, busy: AtomicBoolean, codeOf: (Exception) -> String, work: () -> Unit) {
    // onNotStarted clears busy when the executor refuses the task; otherwise no task would ever
    // run to clear it.
    runOnWorker(promise, onNotStarted = { busy.set(false) }) {
      val failure = try {
        work()
        null
      } catch (error: Exception) {
        error
      }
      // Releasing before settling means a JavaScript handler that calls again as soon as the
      // promise settles is not refused with `busy`.
      busy.set(false)
      if (failure == null) {
        promise.resolve(null)
      } else if (failure is AppUpdateException) {
        // codeOf is consulted only for other exceptions, and their message is just the exception's
        // simple class name.
        promise.reject(failure.code, failure.message, failure)
      } else {
        promise.reject(codeOf(failure), failure.javaClass.simpleName, failure)
      }
    }
  }

  // ---------------------------------------------------------------------
  // Startup coordination
  // ---------------------------------------------------------------------

  /**
   * Hands JavaScript the last status Android reported that was not yet
   * delivered, once, or `null` if there is none.
   */
  @ReactMethod
  fun consumeInstallResult(promise: Promise) {
    val result = AppUpdateInstallState.takeUndeliveredResult(appContext)
    // A missing result resolves as JavaScript null; otherwise the same mapper as the
    // `installStatus` events is used, so both paths share one shape.
    promise.resolve(result?.toWritableMap())
  }

  /**
   * Startup hygiene: drops stale artifacts when no download is running and
   * abandons this app's own sessions once no handover is running and the
   * last install started longer than [LEFTOVER_SESSION_AGE_MS] ago.
   */
  @ReactMethod
  fun prune(promise: Promise) {
    // Queued on the worker, so it runs only after any earlier download or handover task has
    // returned.
    runOnWorker(promise) {
      try {
        // Stale files are kept while a download runs; deleteAll in clear has no such guard.
        if (!isDownloading.get()) AppUpdateFiles.deleteStale(appContext)

        // Worked example: a start recorded 90 minutes ago gives 5,400,000 ms, above the 3,600,000
        // ms limit, so sessions are abandoned; 10 minutes gives 600,000 and they are kept. A
        // negative age, where the recorded start lies ahead of the current clock, also triggers
        // the sweep.
        val ageMillis = System.currentTimeMillis() - AppUpdateInstallState.installStartedAt(appContext)
        // No live commit may be interrupted by the sweep.
        if (!isHandingOver.get() && (ageMillis < 0 || ageMillis > LEFTOVER_SESSION_AGE_MS)) {
          abandonOwnSessions()
        }
        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject(CODE_UNKNOWN, error.javaClass.simpleName, error)
      }
    }
  }

  /**
   * Sign-out hygiene: cancels any in-flight download, deletes every
   * downloaded artifact, abandons this app's own sessions, clears the install
   * state and withdraws the "installed" notification.
   */
  @ReactMethod
  fun clear(promise: Promise) {
    // Signalled before the cleanup is queued, so a running download is told to stop and cleanup
    // runs once the worker frees up. With no download running, the next startDownload's reset
    // discards this cancellation.
    downloader.cancel()
    runOnWorker(promise) {
      try {
        // Runs files, sessions, tracked state, then the notification; a failure at any step
        // rejects and skips the later ones.
        AppUpdateFiles.deleteAll(appContext)
        abandonOwnSessions()
        AppUpdateInstallState.clear(appContext)
        AppUpdatedReceiver.cancelNotification(appContext)
        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject(CODE_UNKNOWN, error.javaClass.simpleName, error)
      }
    }
  }

  // ---------------------------------------------------------------------
  // Session handover (worker thread)
  // ---------------------------------------------------------------------

  /**
   * Copies the downloaded APK into an install session and commits it. The
   * bytes Android receives are hashed while they are written, and a
   * mismatch with [expectedSha256] abandons the session and deletes the file.
   *
   * The session is tracked in [AppUpdateInstallState] before `commit()` is
   * called, so a status broadcast for it finds a tracked session.
   */
  private fun commitInstallSession(versionCode: Int, expectedSha256: String) {
    // Both preconditions fail with typed codes before any session exists, so nothing needs
    // undoing.
    val apk = AppUpdateFiles.apk(appContext, versionCode)
    if (!apk.isFile) throw AppUpdateException("not_downloaded", "No downloaded file for build $versionCode.")
    if (areInstallsRestricted()) {
      throw AppUpdateException(
        "install_restricted",
        "A device policy forbids installing apps.",
      )
    }

    // Leftover sessions of this app are dropped before a fresh commit.
    abandonOwnSessions()

    // MODE_FULL_INSTALL installs a complete package, and setAppPackageName names this app's own
    // package as the target.
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    params.setAppPackageName(appContext.packageName)
    // The size lets Android check disk space up front; the same length is passed to openWrite in
    // copyInto.
    params.setSize(apk.length())
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      params.setInstallReason(PackageManager.INSTALL_REASON_USER)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Always ask the user to confirm the install.
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
    }

    // Everything after createSession runs inside the try, so any failure abandons the new session.
    val sessionId = packageInstaller.createSession(params)
    try {
      packageInstaller.openSession(sessionId).use { session ->
        val actualSha256 = copyInto(session, apk)
        // Compared ignoring case, so a hex digest written as `AB12…` matches `ab12…`.
        if (!actualSha256.equals(expectedSha256, ignoreCase = true)) {
          // After deletion, a later startInstall for the same build fails with `not_downloaded`
          // until the build is downloaded again.
          apk.delete()
          throw AppUpdateException(
            "checksum_mismatch",
            "The file handed to Android does not match the expected SHA-256.",
          )
        }

        // Reset before the session becomes tracked, so progress callbacks for the new id always
        // find the marker cleared.
        reportedInstallingFor = AppUpdateInstallState.NO_SESSION
        AppUpdateInstallState.onInstallStarted(appContext, sessionId)
        session.commit(statusIntentSenderFor(sessionId))
      }
    } catch (error: Exception) {
      // [AppUpdateInstallState.onInstallStarted] may already have run: undo
      // exactly what it did. [AppUpdateInstallState.clearInstallStarted]
      // rather than [AppUpdateInstallState.clear] – the latter also drops a
      // previously reported status.
      if (AppUpdateInstallState.trackedSessionId == sessionId) {
        AppUpdateInstallState.trackedSessionId = AppUpdateInstallState.NO_SESSION
      }
      // clearInstallStarted runs unconditionally and abandon swallows errors, so this cleanup also
      // works when the failure came before tracking. The original exception is rethrown for
      // runGuarded to code.
      AppUpdateInstallState.clearInstallStarted(appContext)
      abandon(sessionId)
      throw error
    }
  }

  /**
   * Returns the SHA-256 of the bytes written, hashed in the same pass.
   * The written data is synced before the stream is closed.
   */
  private fun copyInto(session: PackageInstaller.Session, apk: File): String {
    // The digest sees exactly the bytes passed to output.write, so the hash describes what the
    // session received rather than a separate read of the file.
    val digest = MessageDigest.getInstance("SHA-256")
    apk.inputStream().use { input ->
      session.openWrite("base.apk", 0, apk.length()).use { output ->
        val buffer = ByteArray(AppUpdateFiles.BUFFER_SIZE)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          digest.update(buffer, 0, read)
          output.write(buffer, 0, read)
        }
        // fsync needs the stream still open, which is why it sits inside the inner use block.
        session.fsync(output)
      }
    }
    return with(AppUpdateFiles) { digest.digest().toHex() }
  }

  private fun statusIntentSenderFor(sessionId: Int): IntentSender {
    // From API 31, FLAG_MUTABLE lets Android fill the status extras into the broadcast intent.
    // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
      (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
    return PendingIntent.getBroadcast(
      appContext,
      sessionId, // per-session request code: a later commit must not reuse an older sender
      Intent(appContext, AppUpdateInstallReceiver::class.java)
        .setAction(AppUpdateInstallReceiver.ACTION_INSTALL_STATUS),
      flags,
    ).intentSender
  }

  // ---------------------------------------------------------------------
  // Session bookkeeping
  // ---------------------------------------------------------------------

  /**
   * Abandons every session this package owns. `mySessions` only ever
   * contains the caller's own sessions.
   */
  private fun abandonOwnSessions() {
    // Called before a commit, by prune and by clear. Each abandon swallows its own failure, so one
    // finished session does not stop the loop.
    for (stale in packageInstaller.mySessions) abandon(stale.sessionId)
  }

  private fun abandon(sessionId: Int) {
    try {
      packageInstaller.abandonSession(sessionId)
    } catch (_: Exception) {
      // Abandoning an already-finished session has nothing left to release.
    }
  }

  /**
   * Progress of the tracked session, or `null` when no session is tracked
   * or its info cannot be read.
   */
  private fun trackedSessionProgress(): Float? {
    val sessionId = AppUpdateInstallState.trackedSessionId
    if (sessionId == AppUpdateInstallState.NO_SESSION) return null
    val session = try {
      // getSessionInfo returns null for an unknown id; that case and an exception both end as null
      // progress.
      packageInstaller.getSessionInfo(sessionId)
    } catch (_: Exception) {
      null
    }
    return session?.progress
  }

  // ---------------------------------------------------------------------
  // Confirmation bridging
  // ---------------------------------------------------------------------

  /** Opens the pending confirmation on the UI thread. */
  override fun onConfirmationNeeded() {
    // Moves to the UI thread whatever thread the listener is called on, so the launch and the
    // resumed check run where onHostResume runs.
    UiThreadUtil.runOnUiThread { openPendingConfirmation() }
  }

  /**
   * Launches Android's pending install confirmation when the host is
   * resumed and an activity is available. A launch that fails abandons the
   * tracked session and reports `install_blocked`.
   */
  private fun openPendingConfirmation() {
    if (!isHostResumed) return // onHostResume replays the same path
    // Both early returns come before takePendingConfirmation, so the confirmation stays stored for
    // the next onHostResume.
    val activity = reactApplicationContext.currentActivity ?: return
    val confirmation = AppUpdateInstallState.takePendingConfirmation() ?: return
    try {
      // Clears the URI_GRANT_FLAGS bits from the intent before launching, so this app's
      // startActivity carries none of those URI permission grants.
      confirmation.flags = confirmation.flags and URI_GRANT_FLAGS.inv()
      activity.startActivity(confirmation)
    } catch (error: Exception) {
      // Without the dialog the session cannot proceed: drop it and report.
      val sessionId = AppUpdateInstallState.trackedSessionId
      // Mirrors commitInstallSession's cleanup: untrack the session, clear the start marker and
      // abandon it, then report `failed`/`install_blocked` through the shared state instead of
      // emitting directly.
      AppUpdateInstallState.trackedSessionId = AppUpdateInstallState.NO_SESSION
      AppUpdateInstallState.clearInstallStarted(appContext)
      if (sessionId != AppUpdateInstallState.NO_SESSION) abandon(sessionId)
      AppUpdateInstallState.report(
        appContext,
        InstallStatus(
          InstallStatus.FAILED,
          "install_blocked",
          "Android's confirmation could not be opened: ${error.javaClass.simpleName}",
        ),
      )
    }
  }

  override fun onHostResume() {
    isHostResumed = true
    // Replays any confirmation that arrived while the host was paused.
    openPendingConfirmation()
  }

  override fun onHostPause() {
    isHostResumed = false
  }

  override fun onHostDestroy() {
    // Destroy also clears the flag, so a confirmation arriving before the next resume waits.
    isHostResumed = false
  }

  /** Returns whether the status could be emitted to an active React instance. */
  override fun onInstallStatus(status: InstallStatus): Boolean = emitInstallStatus(status)

  private fun emitInstallStatus(status: InstallStatus): Boolean =
    emit(EVENT_INSTALL_STATUS, status.toWritableMap())

  private fun emit(event: String, payload: WritableMap): Boolean {
    // With no active React instance nothing is sent and false is returned, so onInstallStatus
    // tells its caller the status was not delivered.
    if (!reactApplicationContext.hasActiveReactInstance()) return false
    reactApplicationContext.emitDeviceEvent(event, payload)
    return true
  }

  /**
   * Optional fields are omitted rather than set to null, unlike in getState. `at` is sent as a
   * Double because the bridge map has no long type.
   */
  private fun InstallStatus.toWritableMap(): WritableMap = Arguments.createMap().apply {
    putString("status", status)
    reason?.let { putString("reason", it) }
    message?.let { putString("message", it) }
    androidStatus?.let { putInt("androidStatus", it) }
    legacyStatus?.let { putInt("legacyStatus", it) }
    putDouble("at", at.toDouble())
  }

  // ---------------------------------------------------------------------
  // Policy and staging reads
  // ---------------------------------------------------------------------

  private fun canRequestInstalls(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O || appContext.packageManager.canRequestPackageInstalls()

  /** Whether any user restriction forbids installing apps. */
  private fun areInstallsRestricted(): Boolean {
    // A missing UserManager counts as unrestricted. The global unknown-sources restriction is
    // queried only from API 29, and any single restriction makes the result true.
    val userManager = appContext.getSystemService(Context.USER_SERVICE) as? UserManager ?: return false
    return buildList {
      add(UserManager.DISALLOW_INSTALL_APPS)
      add(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        add(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY)
      }
    }.any { userManager.hasUserRestriction(it) }
  }

  /**
   * Best-effort read via [ConnectivityManager]; `false` when it cannot be
   * read.
   */
  private fun isMeteredConnection(): Boolean = try {
    (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.isActiveNetworkMetered == true
  } catch (_: SecurityException) {
    false
  }

  /**
   * The default no-op onNotStarted suits prune and clear, which claim no flag before queueing.
   */
  private fun runOnWorker(promise: Promise, onNotStarted: () -> Unit = {}, task: () -> Unit) {
    try {
      worker.execute { task() }
    } catch (error: RejectedExecutionException) {
      // Only possible once invalidate() has shut the worker down: undo
      // whatever the caller raised before it can settle on a task that will
      // never run.
      onNotStarted()
      promise.reject(CODE_UNKNOWN, "The update module is shut down.", error)
    }
  }

  /**
   * LEFTOVER_SESSION_AGE_MS works out to 60 × 60 × 1000 = 3,600,000 ms, one hour. The L suffix
   * makes it a Long for comparison with elapsed milliseconds.
   */
  companion object {
    const val NAME = "AppUpdateInstaller"
    private const val CODE_BUSY = "busy"
    private const val CODE_UNKNOWN = "unknown"
    const val EVENT_DOWNLOAD_PROGRESS = "$NAME:downloadProgress"
    const val EVENT_INSTALL_STATUS = "$NAME:installStatus"

    /**
     * `FLAG_GRANT_READ_URI_PERMISSION | FLAG_GRANT_WRITE_URI_PERMISSION |
     * FLAG_GRANT_PERSISTABLE_URI_PERMISSION | FLAG_GRANT_PREFIX_URI_PERMISSION`.
     */
    private const val URI_GRANT_FLAGS = 0xC3

    /** Own sessions of an install started longer ago than this are abandoned by [prune]. */
    private const val LEFTOVER_SESSION_AGE_MS = 60 * 60 * 1000L

    /** Session progress from which the install is reported as `installing`. */
    private const val SESSION_PROGRESS_INSTALLING = 0.85f
  }
}
