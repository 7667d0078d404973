/*
 * Checks ApkUrlPolicy against release links in the app's bucket. The test passes both link forms
 * for an android release, and rejects another bucket, a non-default port, plain http, another
 * platform folder and an encoded parent-folder step.
 */
package com.evnenor.appupdate

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApkUrlPolicyTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * The bucket comes from the same resource the app reads, so the links follow any change to that
   * resource.
   */
  private val bucket = context.getString(com.evnenor.R.string.google_storage_bucket)

  @Test
  fun onlyReleaseFilesOfTheAppsBucketAreAllowed() {
    assertTrue(ApkUrlPolicy.isAllowed(context, "https://storage.googleapis.com/$bucket/releases/android/app-8.apk"))
    assertTrue(
      ApkUrlPolicy.isAllowed(
        context,
        "https://firebasestorage.googleapis.com/v0/b/$bucket/o/releases%2Fandroid%2Fapp-8.apk?alt=media&token=t",
      ),
    )
    // Each rejected link differs from the allowed storage link in one part only, and the failure
    // message names the link that was wrongly allowed.
    listOf(
      "https://storage.googleapis.com/another-bucket/releases/android/app-8.apk",
      "https://storage.googleapis.com:8443/$bucket/releases/android/app-8.apk",
      "http://storage.googleapis.com/$bucket/releases/android/app-8.apk",
      "https://storage.googleapis.com/$bucket/releases/ios/app-8.apk",
      "https://firebasestorage.googleapis.com/v0/b/$bucket/o/releases%2Fandroid%2F..%2Fapp-8.apk",
    ).forEach { assertFalse(it, ApkUrlPolicy.isAllowed(context, it)) }
  }
}
