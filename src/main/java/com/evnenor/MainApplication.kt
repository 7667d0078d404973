/*
 * Starts React Native for the app. The host lists the packages whose native modules JavaScript can
 * call, including the update installer and the database on-disconnect module. Debug builds turn on
 * developer support, and the build config chooses the new architecture and Hermes. onCreate loads
 * the native libraries before anything asks for React.
 */
package com.evnenor

import android.app.Application
import com.evnenor.appupdate.AppUpdateInstallerPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import io.invertase.firebase.database.ReactNativeFirebaseDatabasePackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      // MainReactPackage supplies the core modules; the other two packages add this app's native
      // modules, so a module whose package is not listed here cannot be reached from JavaScript.
      override fun getPackages(): List<ReactPackage> =
        listOf(MainReactPackage(), AppUpdateInstallerPackage(), ReactNativeFirebaseDatabasePackage())

      override fun getJSMainModuleName(): String = "index"

      override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

      override val isNewArchEnabled: Boolean = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED
      override val isHermesEnabled: Boolean = BuildConfig.IS_HERMES_ENABLED
    }

  /**
   * Each read asks getDefaultReactHost, which builds the host from reactNativeHost.
   */
  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader has to be set up before the new-architecture entry point loads its native
    // libraries, so this call comes first.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
      DefaultNewArchitectureEntryPoint.load()
    }
  }
}
