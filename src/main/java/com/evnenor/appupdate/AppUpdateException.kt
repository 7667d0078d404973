/*
 * A failure of the update flow that JavaScript is meant to tell apart: runGuarded rejects the
 * promise with [code] (`invalid_url`, `checksum_mismatch`, `not_downloaded`, …) and the message.
 */
package com.evnenor.appupdate

class AppUpdateException(val code: String, message: String) : Exception(message)
