/*
 * Robolectric tests of the update module's download side: startDownload, cancelDownload, getState,
 * prune, clear and openInstallPermissionSettings. Each test calls the module with a Call, awaits
 * it, and checks the rejection code (null on success). It also checks the receivedBytes of the
 * progress events that host records and the files left in the AppUpdateFiles folder. The version 8
 * partial and entity-tag files are prepared beforehand to steer whether a download resumes or
 * starts over.
 */
package com.evnenor.appupdate

import android.provider.Settings
import com.evnenor.example.Call
import com.evnenor.example.HostContext
import com.evnenor.example.Release
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateDownloadTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = HostContext(app)
  /**
   * Events the module emits land in host.events, and host.onEvent lets a test react to each one
   * while a download runs.
   */
  private val module = host.updateModule()
  private val release = Release(app, "app-8")
  private val folder = AppUpdateFiles.directory(app)
  /**
   * apk is where a finished, checked version 8 build is kept; partial holds the bytes received so
   * far; tag holds the entity tag those bytes were fetched under.
   */
  private val apk = AppUpdateFiles.apk(app, 8)
  private val partial = AppUpdateFiles.partial(app, 8)
  private val tag = AppUpdateFiles.entityTag(app, 8)

  /**
   * Defaults come from the Release, so a test overrides only the argument it breaks; versionCode
   * goes in as a Double, as startDownload takes it.
   */
  private fun download(from: Release = release, url: String = from.url, sha256: String = from.sha256, versionCode: Int = 8) =
    Call("startDownload").also { module.startDownload(url, sha256, from.size, versionCode.toDouble(), it) }.await()

  /** receivedBytes of each progress event, in order. */
  private fun progress() = host.events.filter { it.first == AppUpdateInstallerModule.EVENT_DOWNLOAD_PROGRESS }
    .map { (it.second as ReadableMap).getDouble("receivedBytes").toLong() }

  private fun assertDownloaded() = assertArrayEquals(release.file.readBytes(), apk.readBytes())

  @Test
  fun getStateReportsEveryFieldAndTheDownloadedBuild() {
    // getState must report exactly these six keys, no more and no fewer.
    val before = Call("getState").also { module.getState(it) }.await().value as ReadableMap
    assertEquals(
      setOf("canInstall", "installsRestricted", "downloadedVersionCode", "isDownloading", "isMeteredConnection", "session"),
      before.toHashMap().keys,
    )
    assertTrue(before.isNull("downloadedVersionCode"))
    // A file at the apk path alone is enough for getState to report version 8; no download is
    // needed.
    release.file.copyTo(apk)
    val after = Call("getState").also { module.getState(it) }.await().value as ReadableMap
    assertEquals(8, after.getInt("downloadedVersionCode"))
  }

  @Test
  fun openInstallPermissionSettingsOpensThisAppsScreen() {
    assertEquals(true, Call("open").also { module.openInstallPermissionSettings(it) }.await().value)
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
    assertEquals("package:com.evnenor.app", started.dataString)
  }

  @Test
  fun startDownloadLeavesTheCheckedFileAndReportsProgress() {
    // The firebaseUrl form of the link is accepted as well as the plain url.
    assertNull(download(url = release.firebaseUrl).code)
    assertDownloaded()
    // A fresh download reports 0 first and the full size last.
    assertEquals(listOf(0L, release.size.toLong()), listOf(progress().first(), progress().last()))
    assertFalse(partial.exists())
  }

  @Test
  fun aPartialIsContinuedOnlyWhileTheServerStillHasItsTag() {
    // leavePartial leaves the first 100 bytes of the release, with a matching tag.
    release.leavePartial(100, partial, tag)
    assertNull(download().code)
    // Starting at 100 shows the download continued from the partial instead of refetching those
    // bytes.
    assertEquals(100L, progress().first())
    assertDownloaded()

    apk.delete()
    // Cleared so that progress() sees only the second download.
    host.events.clear()
    release.leavePartial(100, partial, tag)
    // A tag the server no longer has makes the download start again from byte 0.
    tag.writeText("\"an older release\"")
    assertNull(download().code)
    assertEquals(0L, progress().first())
    assertDownloaded()
  }

  @Test
  fun aPartialPastTheEndOfTheFileIsDroppedAndTheDownloadStartsOver() {
    folder.mkdirs()
    // The partial is 10 bytes longer than the whole file, so it cannot be a prefix of it.
    partial.writeBytes(release.file.readBytes() + ByteArray(10))
    assertNull(download().code)
    assertEquals(0L, progress().first())
    assertDownloaded()
  }

  @Test
  fun aBrokenContinuationIsRetriedOnceFromScratch() {
    release.leavePartial(100, partial, tag)
    // The tag still matches, but the 100 bytes are zeros, so the continued file fails its checks.
    // A later 0 in the progress shows the single retry from scratch.
    partial.writeBytes(ByteArray(100))
    assertNull(download().code)
    assertEquals(100L, progress().first())
    assertTrue(0L in progress())
    assertDownloaded()
  }

  @Test
  fun filesThatFailTheChecksAreRejectedAndRemoved() {
    // Three failures in turn: a checksum that does not match, a build of another package, and a
    // build not newer than the installed one.
    assertEquals("checksum_mismatch", download(sha256 = "0".repeat(64)).code)
    assertEquals("wrong_package", download(Release(app, "other-8")).code)
    assertEquals("not_newer", download(Release(app, "app-7"), versionCode = 7).code)
    // None of the rejected files is left behind.
    assertEquals(emptyList<String>(), folder.list()!!.toList())
  }

  @Test
  fun badLinksAndMissingObjectsAreRejected() {
    // Removing the android/ segment is rejected before anything is fetched; app-9 is not on the
    // server.
    assertEquals("invalid_url", download(url = release.url.replace("releases/android/", "releases/")).code)
    assertEquals("http_error", download(url = release.url.replace("app-8", "app-9")).code)
    assertTrue(progress().isEmpty())
  }

  @Test
  fun aSecondDownloadWhileOneRunsIsBusy() {
    val second = Call("second")
    // The first event of the running download starts a second one.
    host.onEvent = { _, _ -> module.startDownload(release.url, release.sha256, release.size, 8.0, second) }
    assertNull(download().code)
    assertEquals("busy", second.await().code)
  }

  @Test
  fun cancelDownloadStopsTheRunningDownloadAndTheNextOneRuns() {
    // The first event cancels once and then clears onEvent, so the download that follows runs to
    // the end.
    host.onEvent = { _, _ ->
      host.onEvent = { _, _ -> }
      module.cancelDownload(Call("cancel"))
    }
    assertEquals("cancelled", download().code)
    assertNull(download().code)
    assertDownloaded()
  }

  @Test
  fun pruneDeletesBuildsThatAreNotNewerThanTheInstalledOne() {
    // Prune keeps 8 and drops 7, so the installed version is at least 7 and below 8.
    Release(app, "app-7").file.copyTo(AppUpdateFiles.apk(app, 7))
    release.file.copyTo(apk)
    Call("prune").also { module.prune(it) }.await()
    assertEquals(listOf(apk.name), folder.list()!!.toList())
  }

  @Test
  fun clearEmptiesTheDownloadFolder() {
    release.file.copyTo(apk)
    // A version 9 partial and its tag are removed too, not just finished builds.
    release.leavePartial(100, AppUpdateFiles.partial(app, 9), AppUpdateFiles.entityTag(app, 9))
    Call("clear").also { module.clear(it) }.await()
    assertEquals(emptyList<String>(), folder.list()!!.toList())
  }
}
