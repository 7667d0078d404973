/*
 * Reads the theme of the activity that launches the app and checks that it gives AppCompat's
 * windowActionBar attribute a value.
 */
package com.evnenor

import android.view.ContextThemeWrapper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun theLauncherActivityHasTheAppCompatThemeThatAppCompatRequires() {
    val app = RuntimeEnvironment.getApplication()
    // The launch intent's component is the activity the launcher opens, so the test follows the
    // manifest and not a class name.
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!
    val theme = app.packageManager.getActivityInfo(launcher, 0).themeResource
    // AppCompat refuses an activity whose theme gives no value for its windowActionBar attribute.
    val windowActionBar = app.resources.getIdentifier("windowActionBar", "attr", app.packageName)
    assertTrue(ContextThemeWrapper(app, theme).obtainStyledAttributes(intArrayOf(windowActionBar)).hasValue(0))
  }
}
