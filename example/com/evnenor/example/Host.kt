/*
 * React Native's part for the example and the tests, and no more: a context whose device events are
 * printed where JavaScript would receive them, promises that print how they settle, and the update
 * module created through its package as React Native creates it.
 */
package com.evnenor.example

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import com.evnenor.appupdate.AppUpdateInstallReceiver
import com.evnenor.appupdate.AppUpdateInstallerModule
import com.evnenor.appupdate.AppUpdateInstallerPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import org.robolectric.Shadows.shadowOf
import storage.StorageServer
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

class HostContext(base: Context) : BridgeReactContext(base) {
  /** Whether a React instance (JavaScript) is running to receive events. */
  @Volatile var active = true
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()
  /** Called on the thread that emits, as a JavaScript listener would be. */
  @Volatile var onEvent: (String, Any?) -> Unit = { _, _ -> }

  override fun hasActiveReactInstance(): Boolean = active

  override fun emitDeviceEvent(eventName: String, data: Any?) {
    println("  event $eventName $data")
    events += eventName to data
    onEvent(eventName, data)
  }

  /** The update module, created through its package and initialized as React Native does. */
  fun updateModule(): AppUpdateInstallerModule =
    (AppUpdateInstallerPackage().createNativeModules(this).single() as AppUpdateInstallerModule)
      .also { it.initialize() }
}

/** A promise as JavaScript holds it: prints how it settles. */
class Call(private val label: String) : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    println("$label -> $value")
    settled.countDown()
  }

  private fun fail(code: String?, message: String?) {
    this.code = code
    this.message = message
    println("$label -> rejected $code: $message")
    settled.countDown()
  }

  override fun reject(code: String, message: String?) = fail(code, message)
  override fun reject(code: String, throwable: Throwable?) = fail(code, throwable?.message)
  override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code, message)
  override fun reject(throwable: Throwable) = fail(null, throwable.message)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null, throwable.message)
  override fun reject(code: String, userInfo: WritableMap) = fail(code, null)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code, throwable?.message)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code, message)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, message)
  @Deprecated("as Promise")
  override fun reject(message: String) = fail(null, message)

  /** Lets the main looper run until the call settles. */
  fun await(): Call {
    val deadline = System.currentTimeMillis() + 30_000
    while (settled.count > 0) {
      shadowOf(Looper.getMainLooper()).idle()
      settled.await(5, TimeUnit.MILLISECONDS)
      check(System.currentTimeMillis() < deadline) { "$label did not settle" }
    }
    return this
  }
}

/** A release file served by the storage stand-in (started on first use), in both link forms. */
class Release(context: Context, val name: String) {
  private val bucket = context.getString(com.evnenor.R.string.google_storage_bucket)
  val file = File(StorageServer.root(), "$bucket/releases/android/$name.apk")
  val url = "https://storage.googleapis.com/$bucket/releases/android/$name.apk"
  val firebaseUrl = "https://firebasestorage.googleapis.com/v0/b/$bucket/o/releases%2Fandroid%2F$name.apk?alt=media"
  val size get() = file.length().toDouble()
  val sha256: String get() = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

  init {
    StorageServer.start()
  }

  /** Leaves what a connection broken after [bytes] bytes leaves: the partial file and its entity tag. */
  fun leavePartial(bytes: Int, part: File, tag: File) {
    val connection = URL(url).openConnection() as HttpsURLConnection
    connection.setRequestProperty("Range", "bytes=0-${bytes - 1}")
    part.parentFile!!.mkdirs()
    part.writeBytes(connection.inputStream.use { it.readBytes() })
    tag.writeText(connection.getHeaderField("ETag"))
  }
}

/** Sends an install status as Android does, to the app's status receiver, and lets it arrive. */
fun Context.sendInstallStatus(sessionId: Int, status: Int, message: String? = null, extras: Intent.() -> Unit = {}) {
  sendBroadcast(
    Intent(AppUpdateInstallReceiver.ACTION_INSTALL_STATUS).setClass(this, AppUpdateInstallReceiver::class.java)
      .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
      .putExtra(PackageInstaller.EXTRA_STATUS, status)
      .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
      .apply(extras),
  )
  shadowOf(Looper.getMainLooper()).idle()
}
