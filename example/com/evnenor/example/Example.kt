/*
 * Calls the modules as the app's JavaScript does, through their packages, and prints what comes back
 * and each event JavaScript receives. Where Android itself would broadcast (install statuses, the
 * package being replaced), it sends that broadcast as Android does.
 */
package com.evnenor.example

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import com.evnenor.appupdate.AppUpdateFiles
import com.evnenor.appupdate.AppUpdateInstallState
import com.facebook.fbreact.specs.NativeRNFBTurboDatabaseOnDisconnectSpec
import com.facebook.react.bridge.JavaOnlyMap
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.database.FirebaseDatabase
import io.invertase.firebase.database.DatabaseQueryHandle
import io.invertase.firebase.database.NativeRNFBTurboDatabaseOnDisconnect
import io.invertase.firebase.database.RNFBDatabaseQueryRegistry
import io.invertase.firebase.database.ReactNativeFirebaseDatabasePackage
import io.invertase.firebase.common.RNFBHandleCollisionException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Has no assertions: it fails only when something throws, for instance a Call that does not settle
 * within await's 30-second deadline. The printed lines are the result.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * One context for every section, so events from any module pass through whatever host.onEvent
   * holds at that moment.
   */
  private val host = HostContext(app)

  @Test
  fun run() {
    updateModule()
    // databaseModule initialises the default FirebaseApp, which can be done only once in a
    // process, so it runs a single time.
    databaseModule()
    queryRegistry()
  }

  private fun updateModule() {
    println("== AppUpdateInstaller")
    val module = host.updateModule()
    // Release starts the local storage server on first use. The 8.0 passed below is the build
    // number that AppUpdateFiles.partial(app, 8) and apk(app, 8) also use.
    val release = Release(app, "app-8")
    val folder = AppUpdateFiles.directory(app)
    Call("getState").also { module.getState(it) }.await()
    Call("openInstallPermissionSettings").also { module.openInstallPermissionSettings(it) }.await()
    // nextStartedActivity takes the most recent intent started on the application, or null when
    // there is none.
    println("  started: ${shadowOf(app).nextStartedActivity}")

    // Dropping "android/" turns releases/android/app-8.apk into releases/app-8.apk, a path outside
    // the release folder.
    val outside = release.url.replace("releases/android/", "releases/")
    Call("startDownload (link outside releases/android/)").also { module.startDownload(outside, release.sha256, release.size, 8.0, it) }.await()
    println("-- the user taps Cancel on the first progress event; JavaScript also asks for a second download")
    // The listener first replaces itself, so the nested calls run once, on the emitting thread,
    // while the first event is still being delivered.
    host.onEvent = { _, _ ->
      host.onEvent = { _, _ -> }
      module.startDownload(release.url, release.sha256, release.size, 8.0, Call("  startDownload (second)"))
      module.cancelDownload(Call("  cancelDownload"))
    }
    Call("startDownload").also { module.startDownload(release.url, release.sha256, release.size, 8.0, it) }.await()
    // leavePartial asks for bytes 0 to half-1 with a Range header and writes them with the
    // server's ETag. For a 1,000-byte release it sends bytes=0-499 and writes 500 bytes.
    release.leavePartial(release.size.toInt() / 2, AppUpdateFiles.partial(app, 8), AppUpdateFiles.entityTag(app, 8))
    println("-- a broken connection left ${AppUpdateFiles.partial(app, 8).length()} of ${release.size.toLong()} bytes")
    // The Firebase form names the same object with its path encoded, as
    // releases%2Fandroid%2Fapp-8.apk.
    Call("startDownload (Firebase link)").also { module.startDownload(release.firebaseUrl, release.sha256, release.size, 8.0, it) }.await()
    println("  downloaded: ${folder.list()?.sorted()}")
    Call("getState").also { module.getState(it) }.await()
    // A hex string of 64 zeros is passed in place of release.sha256.
    Call("startDownload (wrong SHA-256)").also { module.startDownload(release.url, "0".repeat(64), release.size, 8.0, it) }.await()

    println("-- download again; JavaScript asks to install twice while it runs")
    // The Call is made before the listener so it can be awaited after the download settles, even
    // though the listener is what starts the install.
    val install = Call("startInstall")
    host.onEvent = { _, _ ->
      host.onEvent = { _, _ -> }
      module.startInstall(8.0, release.sha256, install)
      module.startInstall(8.0, release.sha256, Call("  startInstall (second)"))
    }
    Call("startDownload").also { module.startDownload(release.url, release.sha256, release.size, 8.0, it) }.await()
    install.await()
    val installer = app.packageManager.packageInstaller
    // Every status broadcast below is addressed to this session id, so it is read again after each
    // new startInstall.
    var session = AppUpdateInstallState.trackedSessionId
    println("  tracked session $session for ${installer.getSessionInfo(session)?.appPackageName}")
    Call("getState").also { module.getState(it) }.await()

    // setup() drives the activity to resumed. Resuming and then pausing the host puts the app in
    // the background before the confirmation arrives.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    host.onHostResume(activity)
    host.onHostPause()
    println("-- Android asks the user to confirm while the app is in the background")
    val confirmation = Intent("android.content.pm.action.CONFIRM_INSTALL").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The flags are printed here and again when the intent is started, so the two can be compared.
    println("  confirmation sent with flags 0x${Integer.toHexString(confirmation.flags)}")
    // sendInstallStatus idles the main looper after the broadcast, so the receiver has run before
    // the next line.
    app.sendInstallStatus(session, PackageInstaller.STATUS_PENDING_USER_ACTION) {
      putExtra(Intent.EXTRA_INTENT, confirmation)
    }
    println("  started while paused: ${shadowOf(activity).nextStartedActivity}")
    host.onHostResume(activity)
    // Idling runs anything the resume posted to the main looper before the activity's started
    // intents are read.
    shadowOf(app.mainLooper).idle()
    val started = shadowOf(activity).nextStartedActivity
    println("  started on resume: $started (flags 0x${Integer.toHexString(started.flags)})")
    println("-- session progress 0.9, then 0.95")
    // The shadow installer reports each progress value to the session callbacks; the idle
    // afterwards delivers both.
    shadowOf(installer).setSessionProgress(session, 0.9f)
    shadowOf(installer).setSessionProgress(session, 0.95f)
    shadowOf(app.mainLooper).idle()
    println("-- Android: not enough storage")
    app.sendInstallStatus(session, PackageInstaller.STATUS_FAILURE_STORAGE, "INSTALL_FAILED_INSUFFICIENT_STORAGE")

    Call("startInstall").also { module.startInstall(8.0, release.sha256, it) }.await()
    session = AppUpdateInstallState.trackedSessionId
    println("-- the user rejects the dialog")
    app.sendInstallStatus(session, PackageInstaller.STATUS_FAILURE_ABORTED, "User rejected permissions") {
      // The legacy status extra is added only to this broadcast, as the block runs on the intent
      // before it is sent.
      putExtra("android.content.pm.extra.LEGACY_STATUS", -115)
    }
    println("-- a session is abandoned (nothing is reported)")
    // Same session and status as before, with only the message changed.
    app.sendInstallStatus(session, PackageInstaller.STATUS_FAILURE_ABORTED, "Session was abandoned")

    println("-- JavaScript is not running when Android reports a failure")
    Call("startInstall").also { module.startInstall(8.0, release.sha256, it) }.await()
    // While active is false, hasActiveReactInstance reports that no JavaScript is running. Active
    // is turned back on before the result is read, and it is read twice so the second answer shows
    // what the first read left.
    host.active = false
    app.sendInstallStatus(AppUpdateInstallState.trackedSessionId, PackageInstaller.STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_CONFLICT")
    host.active = true
    Call("consumeInstallResult").also { module.consumeInstallResult(it) }.await()
    Call("consumeInstallResult").also { module.consumeInstallResult(it) }.await()

    val notifications = app.getSystemService(NotificationManager::class.java)
    println("-- the app is replaced with no install started")
    // Robolectric delivers the broadcast to registered receivers; the idle lets any work they post
    // finish before notifications are counted.
    app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
    shadowOf(app.mainLooper).idle()
    println("  notifications: ${shadowOf(notifications).allNotifications.size}")
    Call("startInstall").also { module.startInstall(8.0, release.sha256, it) }.await()
    println("-- the app is replaced after that install")
    app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
    shadowOf(app.mainLooper).idle()
    // Reads the title and text extras and the class of the component the notification's content
    // intent opens.
    shadowOf(notifications).allNotifications.forEach {
      println("  notification \"${it.extras.getString("android.title")}\" \"${it.extras.getString("android.text")}\"" +
        " opens ${shadowOf(it.contentIntent).savedIntent.component?.className}")
    }

    // Build 9 was never downloaded, so no file for it exists in the folder.
    Call("startInstall (build 9, never downloaded)").also { module.startInstall(9.0, release.sha256, it) }.await()
    Call("startInstall (wrong SHA-256)").also { module.startInstall(8.0, "0".repeat(64), it) }.await()
    println("  downloaded: ${folder.list()?.sorted()}")

    // Copies of builds 7 and 8 are placed as downloaded APKs, so prune has more than one build to
    // choose between.
    Release(app, "app-7").file.copyTo(AppUpdateFiles.apk(app, 7))
    release.file.copyTo(AppUpdateFiles.apk(app, 8))
    println("-- before prune: ${folder.list()?.sorted()}")
    Call("prune").also { module.prune(it) }.await()
    println("  after prune: ${folder.list()?.sorted()}")
    Call("clear").also { module.clear(it) }.await()
    println("  after clear: ${folder.list()?.sorted()}, notifications: ${shadowOf(notifications).allNotifications.size}")
  }

  private fun databaseModule() {
    println("== NativeRNFBTurboDatabaseOnDisconnect")
    // The same URL is the default app's database URL and the databaseURL of every call, so module
    // and test reach one database.
    val url = "https://evnenor-app-default-rtdb.firebaseio.com"
    // In the app Firebase initialises the default app from its resources.
    FirebaseApp.initializeApp(
      app,
      FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key").setProjectId("evnenor-app")
        .setDatabaseUrl(url).build(),
    )
    // The default app's name is passed to each call, so the module finds this same app by name.
    val appName = FirebaseApp.getInstance().name
    // The module is fetched from the package by the spec's name, as React Native asks for it.
    val module = ReactNativeFirebaseDatabasePackage()
      .getModule(NativeRNFBTurboDatabaseOnDisconnectSpec.NAME, host) as NativeRNFBTurboDatabaseOnDisconnect
    // This instance seeds values and reads them back at the end.
    val database = FirebaseDatabase.getInstance(FirebaseApp.getInstance(), url)
    database.getReference("lobby/alice").setValue("waiting")
    database.getReference("presence/carol").setValue("online")
    database.getReference("rooms/r1").setValue(mapOf("open" to true, "players" to mapOf("alice" to true, "bob" to true)))

    Call("onDisconnectSet presence/alice").also {
      module.onDisconnectSet(appName, "presence/alice", url, JavaOnlyMap.of("value", "offline"), it)
    }.await()
    Call("onDisconnectSetWithPriority presence/bob").also {
      module.onDisconnectSetWithPriority(
        appName, "presence/bob", url, JavaOnlyMap.of("value", JavaOnlyMap.of("state", "offline"), "priority", 2.0), it)
    }.await()
    Call("onDisconnectUpdate rooms/r1").also {
      // "players/ alice" is a multi-part key with a null value, so the update removes that nested
      // child while setting open to false.
      module.onDisconnectUpdate(
        appName, "rooms/r1", url, JavaOnlyMap.of("values", JavaOnlyMap.of("open", false, "players/alice", null)), it)
    }.await()
    Call("onDisconnectRemove lobby/alice").also { module.onDisconnectRemove(appName, "lobby/alice", url, it) }.await()
    Call("onDisconnectSet presence/carol").also {
      module.onDisconnectSet(appName, "presence/carol", url, JavaOnlyMap.of("value", "offline"), it)
    }.await()
    // Cancelling drops the set just scheduled for the same path, so that path keeps its seeded
    // value.
    Call("onDisconnectCancel presence/carol").also { module.onDisconnectCancel(appName, "presence/carol", url, it) }.await()
    Call("onDisconnectSet presence#dave").also {
      // Firebase paths may not contain '#', so the reference lookup fails and the call is
      // rejected.
      module.onDisconnectSet(appName, "presence#dave", url, JavaOnlyMap.of("value", "offline"), it)
    }.await()

    println("-- this client disconnects")
    // After going offline, each path is printed with its value and, where set, its priority as
    // this client now holds them.
    database.goOffline()
    for (path in listOf("presence/alice", "presence/bob", "rooms/r1", "lobby/alice", "presence/carol")) {
      val snapshot = database.getReference(path).get().result
      println("  $path = ${snapshot.value}" + (snapshot.priority?.let { " (priority $it)" } ?: ""))
    }
  }

  /** A query handle as the registry's caller makes it. */
  private class Query(private val name: String, var listeners: Int) : DatabaseQueryHandle {
    /**
     * A query is watched while its count is above zero; removeAllEventListeners sets the count to
     * 0, so hasListeners turns false.
     */
    override fun hasListeners() = listeners > 0
    override fun removeAllEventListeners() {
      listeners = 0
      println("  $name: listeners removed")
    }
    override fun toString() = "$name ($listeners listeners)"
  }

  private fun queryRegistry() {
    println("== RNFBDatabaseQueryRegistry")
    val registry = RNFBDatabaseQueryRegistry()
    // One handle with a listener and one without, so takeIfIdle is tried on a watched and an idle
    // query.
    val watched = Query("watched", 1)
    val idle = Query("idle", 0)
    registry.put("q1", watched)
    registry.put("q2", idle)
    println("get q1 -> ${registry["q1"]}")
    try {
      // q1 is already stored, so this put reaches the catch and prints the exception's class and
      // message.
      registry.put("q1", idle)
    } catch (error: RNFBHandleCollisionException) {
      println("put q1 again -> ${error.javaClass.simpleName}: ${error.message}")
    }
    registry.takeIfIdle("q1")
    registry.takeIfIdle("q2")
    println("takeIfIdle q1, q2 -> q1: ${registry["q1"]}, q2: ${registry["q2"]}")
    // take is called inside the string, so the get after it reads the registry with q1 already
    // taken.
    println("take q1 -> ${registry.take("q1")}, then get q1 -> ${registry["q1"]}")
    // q1 can be put again because take freed its key; q3 adds a second watched handle before all
    // are taken.
    registry.put("q1", watched)
    registry.put("q3", Query("other", 2))
    println("takeAllAndRemove")
    registry.takeAllAndRemove()
    println("  get q1 -> ${registry["q1"]}, get q3 -> ${registry["q3"]}")
  }
}
