/*
 * Plain JUnit tests of RNFBDatabaseQueryRegistry's put, get and takeIfIdle, using a Handle that
 * scripts each hasListeners answer. The scripts let a test make a handle gain listeners during the
 * take, or let another put happen in the middle of it, and then check which handle is kept and
 * whether the replaced one was detached.
 */
package io.invertase.firebase.database

import io.invertase.firebase.common.RNFBHandleCollisionException
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class RNFBDatabaseQueryRegistryTest {
  private val registry = RNFBDatabaseQueryRegistry()

  /** Answers hasListeners() from [answers] in turn, running [onAsked] before each answer. */
  private class Handle(vararg answers: Boolean, val onAsked: () -> Unit = {}) : DatabaseQueryHandle {
    // Answers are used up in order, and the last one repeats for every later call.
    private val answers = ArrayDeque(answers.toList())
    // Set by removeAllEventListeners, so a test can tell whether the registry detached the handle.
    var detached = false

    override fun hasListeners(): Boolean {
      onAsked()
      return if (answers.size > 1) answers.removeFirst() else answers.first()
    }

    override fun removeAllEventListeners() {
      detached = true
    }
  }

  @Test
  fun takeIfIdleKeepsABusyHandleAndRemovesAnIdleOne() {
    val busy = Handle(true)
    registry.put("busy", busy)
    registry.put("idle", Handle(false))
    registry.takeIfIdle("busy")
    registry.takeIfIdle("idle")
    assertSame(busy, registry["busy"])
    assertNull(registry["idle"])
  }

  @Test
  fun aHandleThatGainsListenersDuringTheTakeIsPutBack() {
    // Idle at the first check but busy at the second, so takeIfIdle puts the handle back and does
    // not detach it.
    val handle = Handle(false, true)
    registry.put("q", handle)
    registry.takeIfIdle("q")
    assertSame(handle, registry["q"])
    assertFalse(handle.detached)
  }

  @Test
  fun aHandleWhoseKeyWasTakenMeanwhileIsDetached() {
    val newer = Handle(true)
    var asked = 0
    // The newer handle is put during the second check, so the taken handle is detached and the
    // newer one kept.
    val handle = Handle(false, true, onAsked = { if (++asked == 2) registry.put("q", newer) })
    registry.put("q", handle)
    registry.takeIfIdle("q")
    assertSame(newer, registry["q"])
    assertTrue(handle.detached)
  }

  @Test(expected = RNFBHandleCollisionException::class)
  fun aKeyThatIsTakenCollides() {
    registry.put("q", Handle(false))
    registry.put("q", Handle(false))
  }
}
