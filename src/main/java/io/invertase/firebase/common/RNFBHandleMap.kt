/*
 * A map of native handles by key, safe across threads, whose values may be null. Each method runs
 * under the map's lock, so a take and a later put of the same key never interleave.
 */
package io.invertase.firebase.common

class RNFBHandleCollisionException(message: String) : Exception(message)

class RNFBHandleMap<K : Any, V> {
  private val handles = HashMap<K, V?>()

  /** Stores [value] under [key]; a key that is already taken throws. */
  @Synchronized
  @Throws(RNFBHandleCollisionException::class)
  fun put(key: K, value: V?) {
    if (handles.containsKey(key)) throw RNFBHandleCollisionException("A handle is already stored under \"$key\".")
    handles[key] = value
  }

  @Synchronized
  operator fun get(key: K): V? = handles[key]

  /** Removes and returns the handle under [key]. */
  @Synchronized
  fun take(key: K): V? = handles.remove(key)

  /** Removes the handle under [key] only when [predicate] holds for it, and returns what it removed. */
  @Synchronized
  fun takeIf(key: K, predicate: (V?) -> Boolean): V? =
    if (handles.containsKey(key) && predicate(handles[key])) handles.remove(key) else null

  /** Stores [value] only while [key] is free; returns whether it stored. */
  @Synchronized
  fun putIfAbsent(key: K, value: V?): Boolean {
    if (handles.containsKey(key)) return false
    handles[key] = value
    return true
  }

  /** Removes and returns every handle. */
  @Synchronized
  fun takeAll(): List<V?> {
    val all = handles.values.toList()
    handles.clear()
    return all
  }
}
