/*
 * Robolectric tests of installing a downloaded build: startInstall, install status events,
 * consumeInstallResult and the notification after the package is replaced. Each test begins with
 * cleared AppUpdateInstallState and the version 8 release copied to the downloaded-APK path. It
 * commits through module.startInstall and then simulates the installer's result with
 * sendInstallStatus for the tracked session. Results are read back from EVENT_INSTALL_STATUS
 * events, or from consumeInstallResult when JavaScript was not running. AppUpdateInstallState is
 * reached statically, not through the module, which is why init clears it before each test.
 */
package com.evnenor.appupdate

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Process
import android.os.UserManager
import com.evnenor.example.Call
import com.evnenor.example.HostContext
import com.evnenor.example.Release
import com.evnenor.example.sendInstallStatus
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateInstallTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = HostContext(app)
  private val module = host.updateModule()
  private val release = Release(app, "app-8")
  private val apk = AppUpdateFiles.apk(app, 8)
  private val installer = app.packageManager.packageInstaller
  /**
   * A getter, so each read gives the session id tracked after the latest install.
   */
  private val session get() = AppUpdateInstallState.trackedSessionId

  init {
    AppUpdateInstallState.clear(app)
    release.file.copyTo(apk)
  }

  private fun install(versionCode: Double = 8.0, sha256: String = release.sha256) =
    Call("startInstall").also { module.startInstall(versionCode, sha256, it) }.await()

  private fun consume() = Call("consumeInstallResult").also { module.consumeInstallResult(it) }.await().value as ReadableMap?

  private fun statuses() = host.events.filter { it.first == AppUpdateInstallerModule.EVENT_INSTALL_STATUS }
    .map { it.second as ReadableMap }

  /**
   * With host.active false, the conflict result is stored instead of emitted. It waits there for
   * consumeInstallResult.
   */
  private fun installFailsWhileJavaScriptIsNotRunning() {
    install()
    host.active = false
    app.sendInstallStatus(session, PackageInstaller.STATUS_FAILURE_CONFLICT, "conflict")
    host.active = true
  }

  private fun packageReplaced() {
    // Idling the main looper runs the broadcast receiver before the test checks notifications.
    app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
    shadowOf(app.mainLooper).idle()
  }

  @Test
  fun startInstallCommitsTheDownloadInATrackedSessionOfThisPackage() {
    assertNull(install().code)
    // The committed session must belong to this app's package.
    assertEquals("com.evnenor.app", installer.getSessionInfo(session)!!.appPackageName)
    val state = Call("getState").also { module.getState(it) }.await().value as ReadableMap
    assertNotNull(state.getMap("session"))
  }

  @Test
  fun aConfirmationWaitsForTheHostAndOpensWithoutUriGrants() {
    install()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // Resuming and then pausing leaves the host in the background when the confirmation arrives.
    host.onHostResume(activity)
    host.onHostPause()
    // The read-URI grant flag is added here so that the test can check it is stripped; only
    // NEW_TASK may remain on the started intent.
    val confirmation = Intent("confirm").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    app.sendInstallStatus(session, PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirmation) }
    // The pending_user_action status is emitted at once, while starting the confirmation waits.
    assertEquals("pending_user_action", statuses().single().getString("status"))
    assertNull(shadowOf(activity).nextStartedActivity)
    // Only the next resume starts the stored confirmation.
    host.onHostResume(activity)
    val started = shadowOf(activity).nextStartedActivity
    assertEquals("confirm", started.action)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)
  }

  @Test
  fun highSessionProgressReportsInstallingOnce() {
    install()
    // Three high progress values must produce one installing status, not three.
    for (progress in listOf(0.8f, 0.9f, 0.95f)) shadowOf(installer).setSessionProgress(session, progress)
    shadowOf(app.mainLooper).idle()
    assertEquals(listOf("installing"), statuses().map { it.getString("status") })
  }

  @Test
  fun failuresAreClassifiedAndAbandonedSessionsReportNothing() {
    install()
    // Three outcomes: a storage failure, an abort with legacy status -115 that the user rejected,
    // and an abandoned session.
    app.sendInstallStatus(session, PackageInstaller.STATUS_FAILURE_STORAGE, "no room")
    install()
    app.sendInstallStatus(session, PackageInstaller.STATUS_FAILURE_ABORTED, "User rejected permissions") {
      putExtra("android.content.pm.extra.LEGACY_STATUS", -115)
    }
    install()
    app.sendInstallStatus(session, PackageInstaller.STATUS_FAILURE_ABORTED, "Session was abandoned")
    // The abandoned session emits nothing, so only the failure and the cancellation remain.
    val (failed, cancelled) = statuses().also { assertEquals(2, it.size) }
    // androidStatus 6 is STATUS_FAILURE_STORAGE; legacyStatus is 0 when the extra is missing; the
    // at entry is dropped before comparing. Numbers come back as doubles.
    assertEquals(
      mapOf("status" to "failed", "reason" to "install_storage", "message" to "no room", "androidStatus" to 6.0, "legacyStatus" to 0.0),
      failed.toHashMap() - "at",
    )
    assertEquals("cancelled", cancelled.getString("status"))
  }

  @Test
  fun aResultNobodyReceivedIsHandedToJavaScriptOnce() {
    installFailsWhileJavaScriptIsNotRunning()
    assertEquals("install_conflict", consume()!!.getString("reason"))
    // The stored result is handed over once; a second consume gives null.
    assertNull(consume())
  }

  @Test
  fun theAppReplacedSoonAfterAnInstallPostsOneNotificationThatClearWithdraws() {
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    // A replacement without an install first posts no notification.
    packageReplaced()
    assertTrue(notifications.allNotifications.isEmpty())
    install()
    packageReplaced()
    val notification = notifications.allNotifications.single()
    // The notification's title and text, and its tap target, the app's main activity.
    assertEquals("Evnenor was updated", notification.extras.getString("android.title"))
    assertEquals("Tap to open.", notification.extras.getString("android.text"))
    assertEquals("com.evnenor.MainActivity", shadowOf(notification.contentIntent).savedIntent.component!!.className)
    // clear also withdraws the posted notification.
    Call("clear").also { module.clear(it) }.await()
    assertTrue(notifications.allNotifications.isEmpty())
  }

  @Test
  fun startInstallRejectsABuildNeverDownloadedAndAWrongChecksum() {
    // Version 9 was never downloaded. The wrong checksum then deletes the version 8 file.
    assertEquals("not_downloaded", install(versionCode = 9.0).code)
    assertEquals("checksum_mismatch", install(sha256 = "0".repeat(64)).code)
    assertFalse(apk.exists())
  }

  @Test
  fun aSecondStartInstallWhileOneIsHandedOverIsBusy() {
    // Deleting the build makes the test download it again, so that both installs are started from
    // inside the download's first event.
    apk.delete()
    val first = Call("first")
    val second = Call("second")
    host.onEvent = { _, _ ->
      host.onEvent = { _, _ -> }
      module.startInstall(8.0, release.sha256, first)
      module.startInstall(8.0, release.sha256, second)
    }
    // The first install succeeds; the second comes while the first is being handed over and is
    // rejected as busy.
    Call("startDownload").also { module.startDownload(release.url, release.sha256, release.size, 8.0, it) }.await()
    assertNull(first.await().code)
    assertEquals("busy", second.await().code)
  }

  @Test
  fun whileASessionIsTrackedStatusesOfOtherSessionsAreIgnored() {
    install()
    val tracked = session
    // A failure for another session id is neither reported nor able to replace the tracked
    // session.
    app.sendInstallStatus(tracked + 100, PackageInstaller.STATUS_FAILURE)
    assertTrue(statuses().isEmpty())
    assertEquals(tracked, session)
  }

  @Test
  fun aDeveloperVerificationFailureWinsOverTheStatusCode() {
    install()
    app.sendInstallStatus(session, PackageInstaller.STATUS_FAILURE_BLOCKED) {
      // The developer-verification extra decides the reason even though the status code is
      // STATUS_FAILURE_BLOCKED.
      putExtra("android.content.pm.extra.DEVELOPER_VERIFICATION_FAILURE_REASON", 1)
    }
    assertEquals("developer_verification", statuses().single().getString("reason"))
  }

  @Test
  fun aNewInstallDropsAStoredResult() {
    installFailsWhileJavaScriptIsNotRunning()
    // Starting another install throws away the stored, unconsumed result.
    install()
    assertNull(consume())
  }

  @Test
  fun aRestrictedDeviceRejectsInstalls() {
    // With DISALLOW_INSTALL_APPS set for this user, startInstall rejects before any session is
    // made.
    shadowOf(app.getSystemService(UserManager::class.java))
      .setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_INSTALL_APPS, true)
    assertEquals("install_restricted", install().code)
  }
}
