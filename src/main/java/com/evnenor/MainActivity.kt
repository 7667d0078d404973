/*
 * Hosts the React Native root component registered under the name getMainComponentName returns,
 * with a delegate whose Fabric setting follows fabricEnabled from the new-architecture entry
 * point.
 */
package com.evnenor

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  /** The name of the component registered from JavaScript. */
  override fun getMainComponentName(): String = "Evnenor"

  /**
   * The delegate is built from this activity's component name, so the JavaScript registration and
   * this name must match.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)
}
