/*
 * Starts the app process by building a React Native host with Hermes and the new architecture on
 * and developer support off, wrapped by Expo's ReactNativeHostWrapper, and derives the ReactHost
 * from that host through the wrapper each time it is read. Startup loads native libraries,
 * notifies Expo modules and registers the widget's theme receiver. Configuration changes reach
 * Expo modules after the superclass has handled them.
 */
package com.obvetia.app

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.obvetia.app.widget.ThemeChangeReceiver
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      ReactNativeHostWrapper(
          this,
          object : DefaultReactNativeHost(this) {
            override fun getPackages(): List<ReactPackage> =
                PackageList(this).packages
            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"
            // With developer support off, the host does not use the packager's developer tooling.
            override fun getUseDeveloperSupport(): Boolean = false
            override val isNewArchEnabled: Boolean = true
            override val isHermesEnabled: Boolean = true
          })

  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader has to be initialised before load() on the next line, which brings in the native
    // new-architecture code.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
    // ACTION_CONFIGURATION_CHANGED reaches only receivers registered at run time, so the widget
    // follows the theme while the app's process runs.
    registerReceiver(ThemeChangeReceiver(), IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED))
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
