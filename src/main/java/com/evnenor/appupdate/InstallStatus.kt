/*
 * Carries one install outcome: a status string matching a companion constant, an optional reason,
 * message and platform codes, and a creation timestamp.
 */
package com.evnenor.appupdate

data class InstallStatus(
  /** cancelled | failed | installing | pending_user_action */
  val status: String,
  val reason: String? = null,
  val message: String? = null,
  val androidStatus: Int? = null,
  val legacyStatus: Int? = null,
  val at: Long = System.currentTimeMillis(),
) {
  companion object {
    const val CANCELLED = "cancelled"
    const val FAILED = "failed"
    const val INSTALLING = "installing"
    const val PENDING_USER_ACTION = "pending_user_action"
  }
}
