/*
 * Keeps database query handles by string key in a handle map, with lookups, removals and bulk
 * teardown. Null keys return null and change nothing.
 */
package io.invertase.firebase.database

import io.invertase.firebase.common.RNFBHandleCollisionException
import io.invertase.firebase.common.RNFBHandleMap

class RNFBDatabaseQueryRegistry {
  private val map = RNFBHandleMap<String, DatabaseQueryHandle>()

  @Throws(RNFBHandleCollisionException::class)
  fun put(
    queryKey: String,
    query: DatabaseQueryHandle?,
  ) {
    // A null handle can be stored, and a key collision in the map surfaces as
    // RNFBHandleCollisionException.
    map.put(queryKey, query)
  }

  operator fun get(queryKey: String?): DatabaseQueryHandle? {
    if (queryKey == null) return null
    return map[queryKey]
  }

  fun take(queryKey: String?): DatabaseQueryHandle? {
    return if (queryKey == null) null else map.take(queryKey)
  }

  /**
   * Removes the handle for the key only if it has no listeners and is still the same handle.
   * If listeners appeared in the meantime, the handle is put back; if another handle already
   * took its place, the removed handle's listeners are detached.
   */
  fun takeIfIdle(queryKey: String?) {
    if (queryKey == null) return
    val snapshot = map[queryKey] ?: return
    if (snapshot.hasListeners() == true) return

    val removed =
      map.takeIf(queryKey) { currentHandle ->
        currentHandle === snapshot
      }

    if (removed?.hasListeners() == true) {
      // Reinsertion succeeds only while the key is still free.
      val keyTakenMeanwhile = !map.putIfAbsent(queryKey, removed)
      if (keyTakenMeanwhile) {
        removed.removeAllEventListeners()
      }
    }
  }

  fun takeAllAndRemove() {
    // Every taken handle has its listeners detached, and null entries are skipped.
    for (query in map.takeAll()) {
      query?.removeAllEventListeners()
    }
  }
}
