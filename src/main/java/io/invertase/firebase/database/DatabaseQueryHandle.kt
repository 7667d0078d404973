/*
 * A live database query as RNFBDatabaseQueryRegistry keeps it: whether listeners are attached, and
 * a way to detach them all. The registry's caller hands the handles in.
 */
package io.invertase.firebase.database

interface DatabaseQueryHandle {
  fun hasListeners(): Boolean

  fun removeAllEventListeners()
}
