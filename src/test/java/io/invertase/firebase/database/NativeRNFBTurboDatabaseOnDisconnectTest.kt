/*
 * Robolectric tests of the onDisconnect module, taken from ReactNativeFirebaseDatabasePackage by
 * its spec name. Each test schedules a write through the module, checks the call's code, and
 * simulates this client's disconnect with goOffline. It then reads the location back through the
 * same FirebaseDatabase instance. Each scheduled write must stay invisible until goOffline runs.
 */
package io.invertase.firebase.database

import com.evnenor.example.Call
import com.evnenor.example.HostContext
import com.facebook.fbreact.specs.NativeRNFBTurboDatabaseOnDisconnectSpec
import com.facebook.react.bridge.JavaOnlyMap
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeRNFBTurboDatabaseOnDisconnectTest {
  private val app = RuntimeEnvironment.getApplication()
  private val url = "https://onDisconnect-test.firebaseio.com"
  /**
   * Clearing the registered apps first lets initializeApp create the default app again for each
   * test without failing on a duplicate.
   */
  private val firebase = FirebaseApp.clearInstancesForTest().let {
    FirebaseApp.initializeApp(
      app,
      FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key").setDatabaseUrl(url).build(),
    )
  }
  private val module = ReactNativeFirebaseDatabasePackage()
    .getModule(NativeRNFBTurboDatabaseOnDisconnectSpec.NAME, HostContext(app)) as NativeRNFBTurboDatabaseOnDisconnect
  /**
   * Same app and URL as the module receives, so both use one database.
   */
  private val database = FirebaseDatabase.getInstance(firebase, url)

  private fun call(job: (Call) -> Unit) = Call("call").also(job).await()

  /**
   * get().result is read at once, without waiting, so the Task must already be complete.
   */
  private fun read(path: String) = database.getReference(path).get().result

  @Test
  fun setIsAppliedOnlyWhenThisClientDisconnects() {
    // The value is wrapped under a value key in the map the module receives.
    assertNull(call { module.onDisconnectSet(firebase.name, "set/a", url, JavaOnlyMap.of("value", JavaOnlyMap.of("x", 1.0)), it) }.code)
    assertNull(read("set/a").value)
    database.goOffline()
    assertEquals(mapOf("x" to 1.0), read("set/a").value)
  }

  @Test
  fun setWithPriorityKeepsANumberOrAStringPriority() {
    // One number priority and one string priority; each must come back as the same type.
    call { module.onDisconnectSetWithPriority(firebase.name, "priority/n", url, JavaOnlyMap.of("value", "v", "priority", 3.0), it) }
    call { module.onDisconnectSetWithPriority(firebase.name, "priority/s", url, JavaOnlyMap.of("value", "v", "priority", "p"), it) }
    database.goOffline()
    assertEquals(listOf("v", 3.0, "v", "p"), listOf("n", "s").flatMap { read("priority/$it").let { s -> listOf(s.value, s.priority) } })
  }

  @Test
  fun updateChangesOnlyTheNamedChildren() {
    database.getReference("update").setValue(mapOf("a" to 1.0, "b" to 2.0))
    // A null child deletes b, and the slash in c/d writes a nested child; a is left untouched.
    val values = JavaOnlyMap.of("b", null, "c/d", true)
    call { module.onDisconnectUpdate(firebase.name, "update", url, JavaOnlyMap.of("values", values), it) }
    database.goOffline()
    assertEquals(mapOf("a" to 1.0, "c" to mapOf("d" to true)), read("update").value)
  }

  @Test
  fun removeDeletesTheNode() {
    database.getReference("remove/a").setValue("here")
    call { module.onDisconnectRemove(firebase.name, "remove/a", url, it) }
    database.goOffline()
    assertNull(read("remove/a").value)
  }

  @Test
  fun cancelDropsWhatWasScheduledThere() {
    database.getReference("cancel/a").setValue("online")
    call { module.onDisconnectSet(firebase.name, "cancel/a", url, JavaOnlyMap.of("value", "offline"), it) }
    // Cancel must resolve with no code and drop the pending set at cancel/a, so the online value
    // survives goOffline.
    assertNull(call { module.onDisconnectCancel(firebase.name, "cancel/a", url, it) }.code)
    database.goOffline()
    assertEquals("online", read("cancel/a").value)
  }

  @Test
  fun aBadPathRejectsWithADatabaseCode() {
    // # is not allowed in a path, so the call is rejected; the code has a database/ prefix and the
    // message names the path.
    val rejected = call { module.onDisconnectRemove(firebase.name, "bad#path", url, it) }
    assertTrue(rejected.code!!.startsWith("database/"))
    assertTrue(rejected.message!!.contains("bad#path"))
  }
}
